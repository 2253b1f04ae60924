package com.fenvotia.utl;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtlMisc {


    //Format file size
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    };


    //Limpia Spacios al inicio de cada linea
    public static String removeSpacesBegin(String str) {

        if (str==null || str.equals("")){
            return "";
        }

        String addrLines[] = str.split("\n");
        StringBuffer formatedAddress = new StringBuffer();

        for (String line : addrLines) {
            formatedAddress.append(line.trim() + "\n");
        }
        return formatedAddress.toString();
    }

    /**
     * The steps run in order: filter characters, drop blank lines, strip leading noise, then cut
     * from IDMEX and then from CREDENCIAL. Lowercase letters are removed by the first step.
     */
    public static String cleanTextContent(String text)
    {


        if (text == null || text.equals(""))
        {
            return "";
        }

        // keep only uppercase letters, digits, spaces, '<' and line breaks
        String new2 = text.replaceAll("[^A-Z0-9 <\\x0A\\x0D]", "");

        // erase empty lines (including line with only a space char)
        new2 = new2.replaceAll("(?m)^[ \\t]*\\r?\\n", "");

        // erase a leading single char followed by spaces
        new2 = new2.replaceAll("^. +", "");

        // delete first line when it holds a single char
        new2 = new2.replaceAll("^.\\r?\\n","");


        // Recorre hasta encontrar IDMEX
        int indexofIdmex = new2.indexOf("IDMEX");  //By passing the text, you get the index
        if(indexofIdmex!=-1) {

            new2=new2.substring(indexofIdmex);
        }

        // Recorre hasta encontrar CREDENCIAL

        int indexofCredencial = new2.indexOf("CREDENCIAL");  //By passing the text, you get the index
        // The search runs on the text left after the IDMEX cut, so CREDENCIAL counts only when it
        // appears after IDMEX.
        if(indexofCredencial!=-1) {

            new2=new2.substring(indexofCredencial);
        }


        return  new2.trim();
    }


    /**
     * Applies the same character filter and trim as cleanTextContent, with no line removal and no
     * cuts.
     */
    public static String cleanTextContentWnl(String text)
    {


        if (text == null )
        {
            return "";
        }

        // keep only uppercase letters, digits, spaces, '<' and line breaks
        String new2 = text.replaceAll("[^A-Z0-9 <\\x0A\\x0D]", "");

        return  new2.trim();
    }

    /*
    Extrae la Curp
     */
    public static String getCurp(String text) {

        if (text == null )
        {
            return "";
        }

        // Group 3 is 18 characters: 4 letters, 6 alphanumerics, H or M, 5 alphanumerics, 2
        // alphanumerics. The greedy prefix means the last match in the text is returned.
        final Pattern p = Pattern.compile("((.|\\n|\\r)*)([A-Z]{4}[0-9A-Z]{6}[HM][A-Z0-9]{5}[0-9A-Z]{2})((.|\\n|\\r)*)");
        final Matcher m = p.matcher(text);
        String textToReturn;
        if (m.matches()) {

            textToReturn = m.group( 3 );

        } else {

            textToReturn = "";

        }
        return textToReturn;
    }
    /*
    Extrae el nombre
     */
    public static String getNombre(String text) {


        final Pattern p = Pattern.compile("((.|\\n|\\r)*)NOMBRE((.|\\n|\\r)*)");


        final Matcher m = p.matcher(text.replace("FECHA DE NACIMIENTO","").replace("SEXO H","").replace("SEXOH","").replace("SEXO",""));
        String textToReturn;
        if (m.matches()) {


            int endindex=m.group( 3 ).replace("FECHA DE NACIMIENTO","").indexOf("DOMICILIO");
            String mCadena = m.group( 3 );

            if (endindex != -1)//Cut before DOMICILIO when present
            {
                textToReturn  =mCadena.substring(0,endindex).trim();
            } else {

                textToReturn = mCadena;
            }

        } else {

            textToReturn ="No Match" ;

        }
        return textToReturn;
    }
    /*
    Extrae el nombre version 2
     */
    public static String getNombre2(String text) {


        final Pattern p = Pattern.compile("((.|\\n|\\r)*)NOMBRE((.|\\n|\\r)*)");


        final Matcher m = p.matcher(text.replace("FECHA DE NACIMIENTO","").replace("SEXO H","").replace("SEXOH","").replace("SEXO",""));
        String textToReturn;
        if (m.matches()) {


            int endindex=m.group( 3 ).replace("FECHA DE NACIMIENTO","").indexOf("DOMICILIO");
            String mCadena = m.group( 3 );

            if (endindex != -1)//Cut before DOMICILIO when present
            {
                textToReturn  =mCadena.substring(0,endindex).trim();
            } else {

                textToReturn = mCadena;
            }

        } else {

            textToReturn ="No Match" ;

        }
        return textToReturn;
    }

    /*
    Obtiene las lineas deseadas en una cadena
    */
    public static String getInfo(String text, int l1, int l2) {


        String textToReturn= "";
        int currLine=1;

        if (text == null)
        {
            return "";
        }

        String lines[] = text.split("\\n");

        for (String line : lines) {

            if( currLine >= l1 && currLine <=l2){

                textToReturn = textToReturn + line + "\n";



            }
            currLine++;

        }

        return textToReturn;
    }

    /*
    *
    * Standar Clipboard operation
    *
    * */


    public static void setClipboard(Context context, String text) {
        // Below API 11 only the older android.text.ClipboardManager exists.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
        else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

}
