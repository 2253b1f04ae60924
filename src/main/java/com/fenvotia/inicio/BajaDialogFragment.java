/*
 * Shows a confirmation dialog for one VstPro00 record and hands the result back to
 * SalidasActivity. The fragment must be created through newInstance, which copies display fields
 * into the arguments and stores the record in the static actualReg; onCreateDialog reads both.
 * When gafete starts with E, the dialog also lists records from DbSaivi.getPostsXAuto and writes
 * the chosen id to GlobalAreaSingleton. The buttons then call doPositiveClick or doNegativeClick.
 * Tapping the photo toggles playback of the record's audio through a MediaPlayer that onDismiss
 * releases.
 */
package com.fenvotia.inicio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.fenvotia.R;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstAuto00;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.WavClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class BajaDialogFragment extends DialogFragment {
	/**
	 * Static, so it is shared by every instance and holds the record from the latest newInstance
	 * call; the positive button sends this object, not one rebuilt from the arguments.
	 */
	public static VstPro00 actualReg;
	private String TAG="BajaDialogFragment";
	WavClass wavObj;

	/************************
	 ** Para media player **
	 **********************/
	private static String audiofileName = null;

	/**
	 * True means the next photo tap starts playback and false means it stops it. It flips only
	 * after a tap that has an audio path, so start and stop alternate and stopPlaying always finds
	 * the player that startPlaying created.
	 */
	boolean mStartPlaying = true;

	private MediaPlayer player = null;
	private void onPlay(boolean start) {
		if (start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}

	/**
	 * Creates a fresh player on each start. If preparing fails, the error is only logged and the
	 * player is kept, to be released by the next tap or by onDismiss.
	 */
	private void startPlaying() {
		player = new MediaPlayer();
		try {
			player.setDataSource(audiofileName);
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
		}
	}

	private void stopPlaying() {
		player.release();
		player = null;
	}

	 public static BajaDialogFragment newInstance(int title, VstPro00 vstPro) {
		 BajaDialogFragment frag = new BajaDialogFragment();

		 Bundle args = new Bundle();
		 args.putInt("title", title);
		 args.putInt("pKey", vstPro.getId());
		 args.putString("urlFoto", vstPro.getUrlFoto());
		 args.putString("nombre", vstPro.getNombre());
		 args.putString("empresa", vstPro.getEmpresa());
		 args.putString("gafete", vstPro.getGafete());
		 // For example, status A with sexo Xyz gives A-X; with sexo null the text is Activo
		 // whatever status holds, and an empty sexo throws in substring.
		 args.putString("estatus", ((vstPro.getSexo()!=null)?vstPro.getStatus()+"-"+vstPro.getSexo().substring(0,1):"Activo"));
		 args.putString("puesto", vstPro.getArea());
		 args.putString("urlAudio", vstPro.getUrlAudio());
		 frag.setArguments(args);
		actualReg=vstPro;
	     return frag;
	 }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		wavObj=new WavClass(ImgSaiviExtras.getImageDirectoryCvs(),ImgSaiviExtras.getOutputMediaFile(4).getAbsolutePath());

    	AlertDialog.Builder myDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertS));

        int title = getArguments().getInt("title");
		audiofileName = getArguments().getString("urlAudio");

		String urlFoto = getArguments().getString("urlFoto");
        String nombre = getArguments().getString("nombre");
        String empresa = getArguments().getString("empresa");
        String gafete = getArguments().getString("gafete");
        String estatus = getArguments().getString("estatus");
        String puesto = getArguments().getString("puesto");
		int pKey = getArguments().getInt("pKey");

        LayoutInflater myFactory = getActivity().getLayoutInflater();
	    View view = myFactory.inflate(R.layout.salidas_item_baja, null);
	    
	    ImageView vb_foto = view.findViewById(R.id.vb_foto);
	    TextView vb_gafete = view.findViewById(R.id.vb_gafete);
	    TextView vb_puesto = view.findViewById(R.id.vb_puesto);
	    vb_foto.setImageBitmap(ImgSaiviExtras.obtieneBitMap(urlFoto));
	    // substring(1) drops the marker character, so gafete E123 with estatus A-X shows Id:123
	    // [A-X]; an empty gafete throws here.
	    vb_gafete.setText("Id:"+gafete.substring(1) + " ["+ estatus+"]");

	    myDialog.setTitle(title);
	    myDialog.setView(view);

		/***********************************
		 * Si es entrada y ya se encuentra
		 * dentro entonces le decimos cuál
		 * es el momento de salir
		 **********************************/
		if(gafete.substring(0,1).equalsIgnoreCase("E")){
			DbSaivi databaseHelper = DbSaivi.getInstance(getContext());
			VstAuto00 vstAuto00=new VstAuto00();
			vstAuto00.setId(pKey);

			// The lookup uses the record's own id (pKey), set as the VstAuto00 id.
			ArrayList<VstPro00> posts = databaseHelper.getPostsXAuto(vstAuto00);
			// Arrays get at least one slot, so the Indefinido placeholder with id -1 exists when
			// the lookup is empty. With two results, the loop overwrites slot 0 and the list shows
			// exactly those two.
			CharSequence itemSeq[] = new CharSequence[(posts.size()==0)?1:posts.size()];
			Integer idItems[] = new Integer[(posts.size()==0)?1:posts.size()];

			Iterator itr = posts.iterator();
			idItems[0]=-1;
			itemSeq[0]="Indefinido";
			int i = 0;
			while (itr.hasNext()) {
				VstPro00 vstPro00 = (VstPro00) itr.next();

				String tpTmp = vstPro00.getTipo();
				// Only 2 and 3 are relabelled; other values are shown as stored, and a null tipo
				// throws NullPointerException.
				switch (tpTmp) {
					case "2":
						tpTmp="Conductor";
						break;
					case "3":
						tpTmp="Pasajero";
						break;
				}
				itemSeq[i]=vstPro00.getGafete().substring(1)+ "  " + tpTmp;
				idItems[i]=vstPro00.getId();
				i++;
			}

			// Stores the preselected item's id up front so the singleton is set even if the user
			// never taps a choice; with no results that id is -1.
			GlobalAreaSingleton.getInstance().setIdOcupanteBaja(String.valueOf(idItems[0]));
			myDialog.setSingleChoiceItems(itemSeq, 0, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					GlobalAreaSingleton.getInstance().setIdOcupanteBaja(String.valueOf(idItems[which]));
				}
			});
		}//Fin de if entradas asiganmos el tipo de salida


		vb_foto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				/*
					Valida si tiene el valor del archivo
					para reproducir el audio
				 */
				Toast twiceToast = Toast.makeText(getContext(), "Play Audio", Toast.LENGTH_LONG);
				twiceToast.show();
				if (audiofileName != null) {
					onPlay(mStartPlaying);
					mStartPlaying = !mStartPlaying;
				}

			}
		});

		// The cast throws ClassCastException unless the host activity is a SalidasActivity.
		SalidasActivity targetActivity = (SalidasActivity) getActivity() ;
		myDialog.setPositiveButton("Dar de Baja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				targetActivity.doPositiveClick(actualReg, "Baja", -1);
			}
		});
		myDialog.setNegativeButton("Volver pantalla anterior",
			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
					// onDismiss releases a player still held from playback.
					targetActivity.doNegativeClick();
	    		}
	    });
	    AlertDialog alert = myDialog.create();
	    // Styling is applied on show, once the built dialog's buttons can be fetched.
	    alert.setOnShowListener( new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button btn;
				btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				btn.setTextSize(20f);
				btn.setBackgroundColor(Color.BLACK);
				btn.setTextColor(Color.RED);
				
				btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
				btn.setTextSize(20f);
				btn.setBackgroundColor(Color.BLACK);
				btn.setTextColor(Color.YELLOW);
				
				btn = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
				btn.setTextSize(20f);
				btn.setBackgroundColor(Color.BLACK);
				btn.setTextColor(Color.CYAN);
			}
		});

	    return alert;
    }

	/**
	 * However the dialog goes away, a player still held from playback goes with it.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// player is null if audio never started or the last tap already stopped it.
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
