/*
 * Adapts VstPro00 rows for the exit list and filters them. getView fills a row with a badge
 * showing the id over a vehicle icon or the row's photo, the entry and exit times cut to minutes,
 * the sync and usb fields, and a short status. ValueFilter matches the query against gafete and
 * status in mStringFilterList. It publishes the matches through refreshPost, which replaces the
 * contents of the displayed list. Because refreshPost also makes the given list the new filter
 * source, a later search runs over the previous matches until the full list is passed back in.
 */
package com.fenvotia.inicio;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenvotia.R;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.utl.ImgSaiviExtras;

import java.util.ArrayList;
import java.util.List;

public class VstArrayAdapter2 extends ArrayAdapter<VstPro00> implements Filterable{


    private static final String TAG = "VstArrayAdapter2";
    private Context mContext;
    /**
     * Same list object passed to the super constructor, so clearing and refilling it changes what
     * getItem and getCount return.
     */
    private List<VstPro00> postList;
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    ValueFilter valueFilter;



    // Constructor
    public VstArrayAdapter2(Context context, ArrayList<VstPro00> post) {

        // The resource id 0 goes unused because getView inflates its own row layout.
        super(context, 0, post);

        // Asignar los valores del array (momentaneamente)
        mContext = context;
        postList = post;
        // Searches start from the displayed list itself.
        mStringFilterList = post;

    }

    List<VstPro00> mStringFilterList;

    /**
     * Replaces the displayed rows with post and makes post the list that later searches run over.
     * post must not be the displayed list itself, since clearing that first would leave nothing to
     * copy.
     */
    public void refreshPost(ArrayList<VstPro00> post) {
        // Vacíamos la lista de posts
        postList.clear();

        // Añadimos en bloque los posts
        postList.addAll(post);
        mStringFilterList = post;

        // Notificamos al Adapter que hemos cambiado los datos
        // para que se redibuje la lista
        notifyDataSetChanged();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;

        VstPro00 currentPost = getItem(position);

        // Rows are recycled: a layout is inflated only when no old view is passed in.
        if (listItem == null)
            listItem = LayoutInflater.from(mContext).inflate(R.layout.activity_salidas_item01, parent, false);
        Log.d("Saivi", "Position:" + position + "puesto :" + currentPost.getArea());

        TextView vstGafete = listItem.findViewById(R.id.v_gafete);
        TextView vstFecha_i = listItem.findViewById(R.id.v_fecha_i);
        TextView vstFecha_b = listItem.findViewById(R.id.v_fecha_b);
        TextView vstStatus = listItem.findViewById(R.id.v_status);
        TextView vstStatusDB = listItem.findViewById(R.id.v_status_db);
        TextView vstStatusUSB = listItem.findViewById(R.id.v_status_usb);


        // Badges starting with E get the circle2 drawable; other rows use a bitmap built from
        // urlFoto as the background.
        if (currentPost.getGafete().substring(0,1).equalsIgnoreCase("E"))
            vstGafete.setBackground(mContext.getResources().getDrawable(R.drawable.circle2));
        else {
            BitmapDrawable foto = new BitmapDrawable(mContext.getResources(),
                    ImgSaiviExtras.obtieneBitMap(currentPost.getUrlFoto()));
            vstGafete.setBackground(foto);
        }

        vstStatusDB.setText(currentPost.getSync());
        vstStatusUSB.setText(currentPost.getUsb());
        vstGafete.setText(currentPost.getId().toString());
        vstGafete.setGravity(Gravity.TOP);
        // Cut at the last colon to drop seconds and milliseconds, e.g. a time ending 10:15:30.123
        // shows as 10:15. The text must contain a colon, otherwise lastIndexOf gives -1 and
        // substring throws.
        vstFecha_i.setText("Fecha Alta:\n" + currentPost.getFecha().substring(0, currentPost.getFecha().lastIndexOf(":")));
        // A null exit time hides the field with GONE, so rows still open take no space for it.
        if (currentPost.getFechaBaja() != null) {

            vstFecha_b.setVisibility(View.VISIBLE);
            vstFecha_b.setText("Fecha Baja:\n" + currentPost.getFechaBaja().substring(0, currentPost.getFechaBaja().lastIndexOf(":")));
        } else {
            vstFecha_b.setVisibility(View.GONE);
        }

        String msgEstatus = currentPost.getStatus();
        String msgEstatus1;
        // Any status containing "Sitio" shows as "Activo". Otherwise the reason's first letter is
        // appended, so "Baja" with "Desconocida" gives "Baja-D". A vehicle row, whose sexo is
        // empty, shows its status alone.
        if (msgEstatus.contains("Sitio"))
            msgEstatus1 = "Activo";
        else {
            if (currentPost.getSexo() != null && !currentPost.getSexo().isEmpty())
                msgEstatus1 = msgEstatus + "-" + currentPost.getSexo().substring(0, 1);
            else
                msgEstatus1 = currentPost.getStatus();
        }

        vstStatus.setText(msgEstatus1);

        return listItem;
    }


    @Override
    public Filter getFilter() {
        if(valueFilter==null) {

            valueFilter=new ValueFilter();
        }

        return valueFilter;
    }


    private class ValueFilter extends Filter {

        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results=new FilterResults();
            // A null or empty query leaves the results with count 0 and no values.
            if(constraint!=null && constraint.length()>0){
                ArrayList<VstPro00> filterList=new ArrayList<VstPro00>();
                for(int i=0;i<mStringFilterList.size();i++){

                    // Case-insensitive substring match on either gafete or status, e.g. the query
                    // ba matches any row with status Baja; both fields must be non-null.
                    if((mStringFilterList.get(i).getGafete().toUpperCase())
                            .contains(constraint.toString().toUpperCase()) ||
                            (mStringFilterList.get(i).getStatus().toUpperCase())
                                    .contains(constraint.toString().toUpperCase())){


                        Log.i("Saivi", "Match:" +
                                i +
                                " = " +
                                constraint.toString().toUpperCase());

                        // Each match is a new bean carrying only the fields copied below: those
                        // the row shows and those a tapped filtered row passes on to the exit.
                        VstPro00 bean = new VstPro00();
                        bean.setNombre(mStringFilterList.get(i).getNombre());
                        bean.setArea(mStringFilterList.get(i).getArea());
                        bean.setEmpresa(mStringFilterList.get(i).getEmpresa());
                        bean.setId(mStringFilterList.get(i).getId());
                        bean.setFecha(mStringFilterList.get(i).getFecha());
                        bean.setFechaBaja(mStringFilterList.get(i).getFechaBaja());
                        bean.setVisita(mStringFilterList.get(i).getVisita());
                        bean.setGafete(mStringFilterList.get(i).getGafete());
                        bean.setAsunto(mStringFilterList.get(i).getAsunto());
                        bean.setStatus(mStringFilterList.get(i).getStatus());
                        bean.setIdAuto(mStringFilterList.get(i).getIdAuto());
                        bean.setNumIne(mStringFilterList.get(i).getNumIne());
                        bean.setSync(mStringFilterList.get(i).getSync());
                        bean.setUsb(mStringFilterList.get(i).getUsb());
                        bean.setSexo(mStringFilterList.get(i).getSexo());
                        bean.setUrlFoto(mStringFilterList.get(i).getUrlFoto());
                        bean.setUrlAudio(mStringFilterList.get(i).getUrlAudio());
                        bean.setIdRegAlta(mStringFilterList.get(i).getIdRegAlta());

                        filterList.add(bean);
                    }

                }

                results.count=filterList.size();
                results.values=filterList;
            }

            return results;
        }


        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The matches replace the displayed rows and also become the source for the next
            // search.
            Log.e("Saivi", "Resultados:" + results.count);
            refreshPost((ArrayList<VstPro00>) results.values);
        }
    }

}
