/*
 * Keeps the app's local SQLite store of visitor records, vehicle records and operative units, and
 * turns rows into VstPro00, VstAuto00 and VstUOperativa beans and back. One shared helper from
 * getInstance owns the database file; onCreate builds and seeds the three tables, and onUpgrade
 * drops and rebuilds them. Each add method first looks the bean up with its matching get method
 * and returns null if a row already exists. Otherwise it inserts inside a transaction and reads
 * the new row back by its id. Update methods rewrite a fixed set of columns by primary key, and
 * list methods map cursor rows to new beans until the first read error.
 */
package com.fenvotia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenvotia.db.beans.VstAuto00;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.db.beans.VstUOperativa;
import com.fenvotia.utl.GlobalAreaSingleton;

import java.util.ArrayList;

/**
 * As a SQLiteOpenHelper subclass, the file is opened only on the first getReadableDatabase or
 * getWritableDatabase call. onCreate or onUpgrade run at that point, not when the helper is
 * constructed, so schema work happens on whichever thread first touches the data.
 */
public class DbSaivi extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade rebuild all three tables, which then hold only
     * onCreate's seed rows; records not yet sent elsewhere are lost with them.
     */
    private static final int DATABASE_VERSION = 1; //Si se incrementa el versionamiento, se hara drop de las tablas en el onUpgrade.
    /**
     * File name under the app's database directory; every helper built with this name, through
     * getInstance or the public constructor, opens the same file.
     */
    private static final String DATABASE_NAME = "saivi.db";
    /**
     * Process-wide helper returned by getInstance; it stays null until the first call and is never
     * cleared afterwards.
     */
    private static DbSaivi sInstance;

    /**
     * Synchronized, so two threads calling at once cannot both see null and build two helpers.
     * Storing the application context rather than the caller's keeps a helper that lives as long
     * as the process from holding an activity in memory. The constructor is public as well, so
     * code that calls it directly gets a separate helper over the same file.
     */
    public static synchronized DbSaivi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbSaivi(context.getApplicationContext());
        }
        return sInstance;
    }

    public DbSaivi(Context context) {
        // A null cursor factory means the platform's default cursor class is used for every query
        // below.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
     }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Runs each time a connection opens, before onCreate or onUpgrade, so the setting covers
        // every statement on that connection. None of the CREATE TABLE strings here declares a
        // REFERENCES clause, so the link columns between tables are kept in step only by the
        // methods of this class.
        db.setForeignKeyConstraintsEnabled(true);
    }


    /**
     * Visitor table. Where it and sa_layout_auto hold the same kind of value they use the same
     * column name, which lets getAllPostsAutos union the two tables and read both kinds of row
     * through one set of constants.
     */
    private static final String TABLE_SA_LAYOUT           = "sa_layout";
    private static final String KEY_LAYOUT_ID_PK          = "sa_lay_id";
    /**
     * Holds the primary key of the sa_layout_auto row for a visitor who arrived in that vehicle;
     * getPostsXAuto filters on it, and getAllPostsAutos returns -1 here for vehicle rows.
     */
    private static final String KEY_LAYOUT_ID_FK_AUTO     = "sa_lay_id_auto";
    private static final String KEY_LAYOUT_ID_ALTA        = "sa_lay_id_alta";
    private static final String KEY_LAYOUT_USER           = "sa_lay_user";
    /**
     * Filled when a visit is closed: updatePost and updateAuto write it together with the status
     * and the exit date.
     */
    private static final String KEY_LAYOUT_USER_BAJA      = "sa_lay_user_baja";
    private static final String KEY_LAYOUT_NOMBRE         = "sa_lay_nombre";
    private static final String KEY_LAYOUT_EMP            = "sa_lay_empresa";
    private static final String KEY_LAYOUT_ASUNTO         = "sa_lay_asunto";
    private static final String KEY_LAYOUT_VISITA         = "sa_lay_visita";
    private static final String KEY_LAYOUT_AREA           = "sa_lay_area";
    private static final String KEY_LAYOUT_FOTO_URL       = "sa_lay_foto_url";
    private static final String KEY_LAYOUT_AUDIO_URL      = "sa_lay_audio_url";

    private static final String KEY_LAYOUT_FOTO_URL2      = "sa_lay_foto_url2";
    private static final String KEY_LAYOUT_FOTO_URL3      = "sa_lay_foto_url3";

    /**
     * Base64 columns are written only by updateEnc64, after the row already exists, so a freshly
     * inserted visitor has them all NULL.
     */
    private static final String KEY_LAYOUT_AUDIO_ENC64    = "sa_lay_audio_enc64";
    private static final String KEY_LAYOUT_FOTO_BIMAP     = "sa_lay_foto_bitmap";
    private static final String KEY_LAYOUT_FOTO_ENC64     = "sa_lay_foto_enc64";

    private static final String KEY_LAYOUT_FOTO2_BIMAP    = "sa_lay_foto2_bitmap";
    private static final String KEY_LAYOUT_FOTO2_ENC64    = "sa_lay_foto2_enc64";

    private static final String KEY_LAYOUT_FOTO3_BIMAP    = "sa_lay_foto3_bitmap";
    private static final String KEY_LAYOUT_FOTO3_ENC64    = "sa_lay_foto3_enc64";

    private static final String KEY_LAYOUT_GAFETE         = "sa_lay_gafete";
    /**
     * When addPost gets no fecha, the table default fills this as local-time text in dd-mm-yyyy
     * HH:MM:SS form. Because the day comes first, the text does not sort by time unless it is
     * rearranged, as getAllPostsAutos does.
     */
    private static final String KEY_LAYOUT_FECHA          = "sa_lay_fecha";
    private static final String KEY_LAYOUT_FECHA_BAJA      = "sa_lay_fecha_baja";
    /**
     * Starts as 'En Sitio' for visitors and 'En Patio' for vehicles through the table defaults;
     * only updatePost and updateAuto change it afterwards.
     */
    private static final String KEY_LAYOUT_STATUS         = "sa_lay_status";
    private static final String KEY_LAYOUT_SEXO           = "sa_lay_sexo";
    private static final String KEY_LAYOUT_TIPO_IDENT     = "sa_lay_tipo_ident";
    /**
     * Inserts that give no sync value get '3' from the table default; getAllPostsXSync and
     * getAllAutoXSync select rows by this text.
     */
    private static final String KEY_LAYOUT_SYNC           = "sa_lay_sync";
    private static final String KEY_LAYOUT_LAT            = "sa_lay_lat";
    private static final String KEY_LAYOUT_LNG            = "sa_lay_lng";
    private static final String KEY_LAYOUT_TIPO           = "sa_lay_tipo";
    private static final String KEY_LAYOUT_MAIL           = "sa_lay_mail";
    private static final String KEY_LAYOUT_TIPO_INE       = "sa_lay_tipo_ine";
    private static final String KEY_LAYOUT_OCR            = "sa_lay_ocr";
    private static final String KEY_LAYOUT_NUMINE         = "sa_lay_numine";    //Numero de INE
    private static final String KEY_LAYOUT_CLIENTE        = "sa_lay_cliente";
    private static final String KEY_LAYOUT_VENDEDOR       = "sa_lay_vendedor";




    private static final String KEY_USB                   = "sa_lay_usb";       //Discrimina en que usb capturada
    private static final String KEY_DEVICE_NAME           = "sa_lay_device_name";          //Nombre original del dispositivo
    private static final String KEY_DEVICE_SERIAL         = "sa_lay_device_serial";         //Serial del dispositivo usb conectado.



    private static final String TABLE_SA_LAYOUT_AUTO    = "sa_layout_auto";
    /**
     * People of a vehicle still on site; set at insert and changed only through updateAuto,
     * alongside sa_lay_num_pers, the count given at insert.
     */
    private static final String KEY_LAY_AUTO_NPERS_SITIO= "sa_lay_npers_sitio";
    private static final String KEY_LAY_AUTO_COLOR      = "sa_lay_color";
    private static final String KEY_LAY_AUTO_MOD        = "sa_lay_modelo";
    private static final String KEY_LAY_AUTO_MARCA      = "sa_lay_marca";
    private static final String KEY_LAY_AUTO_PLACA      = "sa_lay_placa";
    /**
     * Set from the bean's idReg by updateAuto and read back into idReg by getAllAutoXSync and
     * getAllAuto.
     */
    private static final String KEY_LAY_AUTO_ID_FK      = "sa_lay_id_fk_id";
    private static final String KEY_LAY_AUTO_NUM_PERS   = "sa_lay_num_pers";
    /**
     * The vehicle's gafete text; getAllPostsAutos puts it in the sa_lay_gafete position so it
     * reads like a visitor's.
     */
    private static final String KEY_LAY_AUTO_NUM_GAFETE = "sa_lay_num_gafete";

    //Unidades operativas
    private static final String TABLE_SA_LAYOUT_UO      = "sa_layout_unidades";
    /**
     * Same text as KEY_LAYOUT_ID_PK, so all three tables name their key column sa_lay_id.
     */
    private static final String KEY_LAY_UO_ID_PK        = "sa_lay_id";
    private static final String KEY_LAY_UO_UNIDAD       = "sa_lay_unidad";
    private static final String KEY_LAY_UO_ESTATUS      = "sa_lay_estatus";



    /**
     * Visitor DDL. Status starts as 'En Sitio', sync as '3' and usb as '2' unless an insert
     * supplies them. addPost never puts status or usb, so every new visitor row takes those two
     * defaults.
     */
    private static final String CREATE_TABLE_SA_LAYOUT = "CREATE TABLE " + TABLE_SA_LAYOUT +
            "(" + KEY_LAYOUT_ID_PK          + " INTEGER PRIMARY KEY AUTOINCREMENT" +
            "," + KEY_LAYOUT_ID_FK_AUTO     + " INTEGER" +
            "," + KEY_LAYOUT_ID_ALTA        + " INTEGER" +

            "," + KEY_LAYOUT_USER           + " TEXT" +
            "," + KEY_LAYOUT_USER_BAJA      + " TEXT" +
            "," + KEY_LAYOUT_NOMBRE         + " TEXT" +
            "," + KEY_LAYOUT_SEXO           + " TEXT" +
            "," + KEY_LAYOUT_TIPO_IDENT     + " TEXT" +
            "," + KEY_LAYOUT_EMP            + " TEXT" +
            "," + KEY_LAYOUT_ASUNTO         + " TEXT" +
            "," + KEY_LAYOUT_VISITA         + " TEXT" +
            "," + KEY_LAYOUT_AREA           + " TEXT" +
            "," + KEY_LAYOUT_TIPO           + " TEXT" +
            "," + KEY_LAYOUT_FOTO_URL       + " TEXT" +
            "," + KEY_LAYOUT_AUDIO_URL      + " TEXT" +
            "," + KEY_LAYOUT_AUDIO_ENC64    + " TEXT" +

            "," + KEY_LAYOUT_FOTO_BIMAP     + " BLOB" +
            "," + KEY_LAYOUT_FOTO_ENC64     + " TEXT" +
            "," + KEY_LAYOUT_FOTO_URL2      + " TEXT" +
            "," + KEY_LAYOUT_FOTO2_BIMAP    + " BLOB" +
            "," + KEY_LAYOUT_FOTO2_ENC64    + " TEXT" +
            "," + KEY_LAYOUT_FOTO_URL3      + " TEXT" +
            "," + KEY_LAYOUT_FOTO3_BIMAP    + " BLOB" +
            "," + KEY_LAYOUT_FOTO3_ENC64    + " TEXT" +

            "," + KEY_LAYOUT_GAFETE         + " TEXT" +
            "," + KEY_LAYOUT_FECHA          + " TEXT DEFAULT (strftime('%d-%m-%Y %H:%M:%S', datetime('now','localtime')))" +  //Para que el default de la fecha se actualice con la hora y dt local exacta de donde se genere el registro.
            "," + KEY_LAYOUT_FECHA_BAJA     + " TEXT" +
            "," + KEY_LAYOUT_STATUS         + " TEXT DEFAULT ('En Sitio')" +
            "," + KEY_LAYOUT_SYNC           + " TEXT DEFAULT ('3')" +
            "," + KEY_LAYOUT_OCR            + " TEXT" +
            "," + KEY_LAYOUT_LAT            + " TEXT" +
            "," + KEY_LAYOUT_LNG            + " TEXT" +
            "," + KEY_LAYOUT_MAIL           + " TEXT" +
            "," + KEY_LAYOUT_TIPO_INE       + " TEXT" +
            "," + KEY_LAYOUT_CLIENTE        + " TEXT" +
            "," + KEY_LAYOUT_VENDEDOR       + " TEXT" +
            "," + KEY_LAYOUT_NUMINE         + " TEXT" +
            "," + KEY_USB                   + " TEXT DEFAULT ('2')" +
            "," + KEY_DEVICE_NAME           + " TEXT" +                                //Nombre del dispositivo tomado del usb
            "," + KEY_DEVICE_SERIAL         + " TEXT" +                                //Serie del dispositivo tomado del usb
            ")";

    /**
     * Vehicle DDL. It reuses the id, user, photo, date, status, sync and position column names of
     * the visitor table, but its starting status is 'En Patio', and the gafete lives in
     * sa_lay_num_gafete rather than sa_lay_gafete.
     */
    private static final String CREATE_TABLE_SA_LAYOUT_AUTO = "CREATE TABLE " + TABLE_SA_LAYOUT_AUTO +
            "(" + KEY_LAYOUT_ID_PK          + " INTEGER PRIMARY KEY AUTOINCREMENT" +
            "," + KEY_LAY_AUTO_ID_FK        + " INTEGER" +
            "," + KEY_LAYOUT_ID_ALTA        + " INTEGER" +

            "," + KEY_LAYOUT_USER           + " TEXT" +
            "," + KEY_LAYOUT_USER_BAJA      + " TEXT" +

            "," + KEY_LAY_AUTO_PLACA        + " TEXT" +
            "," + KEY_LAY_AUTO_MARCA        + " TEXT" +
            "," + KEY_LAY_AUTO_MOD          + " TEXT" +
            "," + KEY_LAY_AUTO_COLOR        + " TEXT" +
            "," + KEY_LAY_AUTO_NUM_PERS     + " INTEGER" +
            "," + KEY_LAY_AUTO_NPERS_SITIO  + " INTEGER" +
            "," + KEY_LAYOUT_FOTO_URL       + " TEXT" +
            "," + KEY_LAYOUT_FOTO_BIMAP     + " BLOB" +
            "," + KEY_LAYOUT_FOTO_ENC64     + " TEXT" +
            "," + KEY_LAYOUT_FOTO_URL2      + " TEXT" +
            "," + KEY_LAYOUT_FOTO2_BIMAP    + " BLOB" +
            "," + KEY_LAYOUT_FOTO_URL3      + " TEXT" +
            "," + KEY_LAYOUT_FOTO3_BIMAP    + " BLOB" +
            "," + KEY_LAYOUT_FECHA          + " TEXT DEFAULT (strftime('%d-%m-%Y %H:%M:%S', datetime('now', 'localtime')))" +     //Para que el default de la fecha se actualice con la hora y dt local exacta de donde se genere el registro.
            "," + KEY_LAYOUT_FECHA_BAJA     + " TEXT" +
            "," + KEY_LAYOUT_STATUS         + " TEXT DEFAULT ('En Patio')" +
            "," + KEY_LAY_AUTO_NUM_GAFETE   + " TEXT" +
            "," + KEY_LAYOUT_SYNC           + " TEXT DEFAULT ('3')" +
            "," + KEY_LAYOUT_LAT            + " TEXT" +
            "," + KEY_LAYOUT_LNG            + " TEXT" +
            "," + KEY_LAYOUT_CLIENTE        + " TEXT" +
            "," + KEY_LAYOUT_VENDEDOR       + " TEXT" +
            ")";

    /**
     * Unit DDL. The 'DEFAULT' and 'A' defaults apply only when an insert leaves the column out,
     * and addUO always puts both keys.
     */
    private static final String CREATE_TABLE_SA_LAYOUT_UO = "CREATE TABLE " + TABLE_SA_LAYOUT_UO +
            "(" + KEY_LAY_UO_ID_PK    + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_LAY_UO_UNIDAD  + " TEXT DEFAULT ('DEFAULT')" +
            "," + KEY_LAY_UO_ESTATUS  + " TEXT DEFAULT ('A')" +
            ")";


    /**
     * The database that onCreate is building, which its seeding through addPost and addUO uses:
     * opening it again from inside onCreate would fail as a recursive call.
     */
    private SQLiteDatabase dbInCreation;

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return dbInCreation != null ? dbInCreation : super.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return dbInCreation != null ? dbInCreation : super.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        dbInCreation = db;
        // Each table is built in its own try block, so a failure on one does not stop the next;
        // the exception is logged.
        try {
            Log.i("Saivi", "DDL :"+CREATE_TABLE_SA_LAYOUT);
            db.execSQL(CREATE_TABLE_SA_LAYOUT);
            Log.i("Saivi", "sa_layout Creada Ok.");
            // A visitor row is written with an id one below the client's starting number, and then
            // every row is deleted. AUTOINCREMENT keeps the highest id used in sqlite_sequence
            // after a delete, so once the dummy row has been stored, the next visitor takes the
            // starting number. A start of 1000 gives a dummy id of 999 and a first real visitor id
            // of 1000.
            VstPro00 postDummy = new VstPro00();
            postDummy.setId(GlobalAreaSingleton.getInstance().getClientInfo().getIniTrans()-1);
            Log.i("Saivi", "sa_layout autoincrement start value="+GlobalAreaSingleton.getInstance().getClientInfo().getIniTrans());
            addPost(postDummy);
            // A null where clause deletes every row of sa_layout; at this point the table holds
            // only the dummy row.
            db.delete(TABLE_SA_LAYOUT,null,null);
        } catch (Exception e) { Log.e("Saivi", "sa_layout no creada", e); }

        try {
            Log.i("Saivi", "DDL :"+CREATE_TABLE_SA_LAYOUT_AUTO);
            db.execSQL(CREATE_TABLE_SA_LAYOUT_AUTO);
            Log.i("Saivi", "sa_layout_auto Creada Ok.");
        } catch (Exception e) { Log.e("Saivi", "sa_layout_auto no creada", e); }

        try {
            Log.i("Saivi",  "DDL :"+CREATE_TABLE_SA_LAYOUT_UO);
            db.execSQL(CREATE_TABLE_SA_LAYOUT_UO);
            Log.i("Saivi",  "sa_layout_unidades Creada Ok.");
            // One bean is reused for both seed rows. addUO only reads its fields, so changing
            // unidad between the two calls is enough to insert two distinct units, both with
            // estatus 'A'.
            VstUOperativa postOEDefault = new VstUOperativa();
            postOEDefault.setUnidad("DEFAULT");
            postOEDefault.setEstatus("A");
            addUO(postOEDefault);
            postOEDefault.setUnidad("BARRACRUDA");
            postOEDefault.setEstatus("A");
            addUO(postOEDefault);
        } catch (Exception e) { Log.e("Saivi", "sa_layout_unidades no creada", e); }
        dbInCreation = null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the stored version differs from
        // DATABASE_VERSION. The tables are dropped before onCreate because its CREATE TABLE
        // statements have no IF NOT EXISTS and would otherwise hit the existing tables, errors
        // that onCreate swallows.
        if(oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SA_LAYOUT);
            Log.d("Saivi", "Recrear tabla :"+TABLE_SA_LAYOUT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SA_LAYOUT_AUTO);
            Log.d("Saivi", "Recrear tabla :"+TABLE_SA_LAYOUT_AUTO);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SA_LAYOUT_UO);
            Log.d("Saivi", "Recrear tabla :"+TABLE_SA_LAYOUT_UO);
            // Rebuilding through onCreate also replays its seeding, so the visitor id sequence and
            // the two unit rows start over exactly as on a fresh install.
            onCreate(db);
        }
        if(oldVersion == newVersion) {
            Log.d("Saivi", "Aplica modificaciones a la db..");
            // Each ALTER has its own try, so a column that already exists, which makes SQLite
            // reject ADD COLUMN, skips only that step. Columns added without a type, like the next
            // three, get no type affinity.
            try {
                db.execSQL("ALTER TABLE  "+ TABLE_SA_LAYOUT +" ADD COLUMN "+ KEY_USB+" TEXT DEFAULT ('2') ");
            }
            catch(Exception ex){ }
            try {
                db.execSQL("ALTER TABLE  "+ TABLE_SA_LAYOUT +" ADD COLUMN "+ KEY_LAYOUT_AUDIO_ENC64);
            }
            catch(Exception ex){ }
            try {
                db.execSQL("ALTER TABLE  "+ TABLE_SA_LAYOUT +" ADD COLUMN "+ KEY_DEVICE_NAME);   //Para manejar el nombre del dispositivo
            }
            catch(Exception ex){ }
            try {
                db.execSQL("ALTER TABLE  "+ TABLE_SA_LAYOUT +" ADD COLUMN "+ KEY_DEVICE_SERIAL);  //Para manejar la serie del dispositivo
            }
            catch(Exception exx){ }

        }
    }

    // Insert a post in the database
    public VstPro00 addPost(VstPro00 post) {
        // Returns null when getPosts already finds a row, by id if the bean carries one, otherwise
        // by fecha and user. On success it returns a new bean read back by the new row id, so
        // values filled by defaults, such as fecha, status and sync, come back set.
        SQLiteDatabase db = this.getWritableDatabase();

        VstPro00 post_out = null;
        if (	getPosts(post) != null){
            //el registro ya existe...no deberia de existir
            return null;
        }

        // The insert and the read-back share one transaction. setTransactionSuccessful must run
        // before endTransaction in finally, or endTransaction rolls the insert back.
        db.beginTransaction();
        int rowId = 0;
        try {
            ContentValues values = new ContentValues();
            // When the id is null it is written as NULL, and an INTEGER PRIMARY KEY AUTOINCREMENT
            // column replaces NULL with the next sequence value, so the row always ends up with a
            // key.
            if (post.getId() != null) {
                values.put(KEY_LAYOUT_ID_PK, post.getId());
            }
            values.put(KEY_LAYOUT_ID_PK, post.getId());
            values.put(KEY_LAYOUT_ID_ALTA, post.getIdRegAlta());
            values.put(KEY_LAYOUT_USER, post.getUser());
            values.put(KEY_LAYOUT_USER_BAJA, post.getUserBaja());
            values.put(KEY_LAYOUT_NOMBRE, post.getNombre());
            values.put(KEY_LAYOUT_EMP, post.getEmpresa());
            values.put(KEY_LAYOUT_ASUNTO, post.getAsunto());
            values.put(KEY_LAYOUT_VISITA, post.getVisita());
            values.put(KEY_LAYOUT_AREA, post.getArea());
            values.put(KEY_LAYOUT_FOTO_URL, post.getUrlFoto());
            values.put(KEY_LAYOUT_AUDIO_URL, post.getUrlAudio());
            values.put(KEY_LAYOUT_FOTO_URL2, post.getUrlFoto2());
            values.put(KEY_LAYOUT_FOTO_URL3, post.getUrlFoto3());
            values.put(KEY_LAYOUT_GAFETE, post.getGafete());

            values.put(KEY_LAYOUT_SEXO, post.getSexo());
            values.put(KEY_LAYOUT_TIPO_IDENT, post.getTipoIdent());

            // Links the visitor to a vehicle row; getPostsXAuto later finds the visitor through
            // this value.
            values.put(KEY_LAYOUT_ID_FK_AUTO, post.getIdAuto());
            values.put(KEY_LAYOUT_LAT, post.getLat());
            values.put(KEY_LAYOUT_LNG, post.getLng());
            values.put(KEY_LAYOUT_TIPO, post.getTipo());
            values.put(KEY_LAYOUT_OCR, post.getOcr());
            values.put(KEY_LAYOUT_MAIL, post.getMail());
            values.put(KEY_LAYOUT_TIPO_INE, post.getTipoIne());
            values.put(KEY_LAYOUT_NUMINE, post.getNumIne());

            //Sin fecha, toma el default de la tabla
            if (post.getFecha() != null) {
                values.put(KEY_LAYOUT_FECHA, post.getFecha());
            }
            // Sync is left out when null, so the table default '3' applies; putting a null here
            // would store NULL instead of the default.
            if (post.getSync() != null) {
                values.put(KEY_LAYOUT_SYNC, post.getSync());
            }
            // Device name and serial are always put, so a null in the bean stores NULL in these
            // columns.
            values.put(KEY_DEVICE_NAME, post.getDeviceName());
            values.put(KEY_DEVICE_SERIAL, post.getDeviceSerial());


            // insertOrThrow throws on a constraint failure, such as an id already taken, instead
            // of returning -1. The catch then logs, and the transaction ends without being marked
            // successful, so nothing is kept. The long row id is narrowed to int.
            rowId = (int) db.insertOrThrow(TABLE_SA_LAYOUT, null, values);
            db.setTransactionSuccessful();
            post_out = new VstPro00();
            post_out.setId(rowId);
            // A read on the same connection inside the open transaction already sees the new row
            // before commit. The comparison below checks that the row found carries the id the
            // insert returned.
            post_out = getPosts(post_out);

        } catch (Exception e) {
            Log.d("SAIVI", "Error while trying to add post to database");
        } finally {
            db.endTransaction();
        }

        // The outcome is only logged; the caller learns the result from the returned bean.
        if (post_out == null) {
            return null;
        }
        if (rowId == post_out.getId()) {
            Log.i("ContentValues", "Record Visitante Persisting Ok. Leido coincide con lo escrito:[" + rowId + "," + post_out.getId() + "]");
        } else {
            Log.e("ContentValues", "Record Visitante No persistido. Leido no coincide con lo escrito:[" + rowId + "," + post_out.getId() + "]");
        }
        return post_out;
    }

    // Insert an auto in the database
    public VstAuto00 addAuto(VstAuto00 post) {
        // Same pattern as addPost for sa_layout_auto. No id, fecha, status or sync is put, so the
        // row always takes its AUTOINCREMENT key, the local-time fecha, 'En Patio' and '3' from
        // the table defaults.
        SQLiteDatabase db = this.getWritableDatabase();

        VstAuto00 post_out = null;
        // A non-null result from getAuto means a matching row exists, and nothing is inserted.
        if (getAuto(post) != null){
            return null;    //El registro ya existe.
        }

        db.beginTransaction();
        int rowId = 0;
        try {
            ContentValues values = new ContentValues();

            values.put(KEY_LAYOUT_ID_ALTA, post.getIdRegAlta());
            values.put(KEY_LAYOUT_USER, post.getUser());
            values.put(KEY_LAYOUT_USER_BAJA, post.getUserBaja());
            values.put(KEY_LAY_AUTO_PLACA, post.getPlaca());
            values.put(KEY_LAY_AUTO_MARCA, post.getMarca());
            values.put(KEY_LAY_AUTO_MOD, post.getMod());
            values.put(KEY_LAY_AUTO_COLOR, post.getColor());
            // Both person counts start from the bean; only sa_lay_npers_sitio is rewritten later,
            // by updateAuto.
            values.put(KEY_LAY_AUTO_NUM_PERS, post.getNumPers());
            values.put(KEY_LAY_AUTO_NPERS_SITIO, post.getNumPersSitio());
            values.put(KEY_LAYOUT_FOTO_URL, post.getUrlFoto());
            values.put(KEY_LAYOUT_FOTO_URL2, post.getUrlFoto2());
            values.put(KEY_LAYOUT_FOTO_URL3, post.getUrlFoto3());
            values.put(KEY_LAY_AUTO_NUM_GAFETE, post.getNumGafete());
            values.put(KEY_LAYOUT_LAT, post.getLat());
            values.put(KEY_LAYOUT_LNG, post.getLng());

            rowId = (int) db.insertOrThrow(TABLE_SA_LAYOUT_AUTO, null, values);
            // Committed only if insertOrThrow returned; the read-back through getAuto then runs by
            // primary key because the new bean has an id.
            db.setTransactionSuccessful();
            post_out = new VstAuto00();
            post_out.setId(rowId);
            post_out = getAuto(post_out);

        } catch (Exception e) {
            Log.d("SAIVI", "Error while trying to add post-auto to database");
        } finally {
            db.endTransaction();
        }
        if (post_out == null) {
            return null;
        }
        if (rowId == post_out.getId()) {
            Log.i("ContentValues", "Record Auto Persisting Ok. Leido coincide con lo escrito:[" + rowId + "," + post_out.getId() + "]");
        } else {
            Log.e("ContentValues", "Record Auto No persistido. Leido no coincide con lo escrito:[" + rowId + "," + post_out.getId() + "]");
        }
        return post_out;
    }


    // Insert an operative unit in the database
    public VstUOperativa addUO(VstUOperativa post) {
        // Same pattern for units. The duplicate check matches on idReg only, and unit names are
        // not compared, so two units with the same name are both stored.
        SQLiteDatabase db = this.getWritableDatabase();

        VstUOperativa post_out = null;
        if (getPostsOE(post) != null) {
            return null;
        }

        db.beginTransaction();
        int rowId = 0;
        try {
            ContentValues values = new ContentValues();

            // Both keys are always put, even when null, so the table defaults 'DEFAULT' and 'A'
            // never apply through this method; a null field stores NULL.
            values.put(KEY_LAY_UO_UNIDAD, post.getUnidad());
            values.put(KEY_LAY_UO_ESTATUS, post.getEstatus());

            rowId = (int) db.insertOrThrow(TABLE_SA_LAYOUT_UO, null, values);
            db.setTransactionSuccessful();
            post_out = new VstUOperativa();
            // The unit bean keeps its key in idReg rather than id, and both the read-back and the
            // comparison below use that field.
            post_out.setIdReg(rowId);
            post_out = getPostsOE(post_out);

        } catch (Exception e) {
            Log.d("SAIVI", "Error while trying to add UOperativa to database");
        } finally {
            db.endTransaction();
        }

        if (post_out == null) {
            return null;
        }
        if (rowId == post_out.getIdReg()) {
            Log.i("ContentValues", "Record OE Persisting Ok. Leido coincide con lo escrito:[" + rowId + "," + post_out.getIdReg() + "]");
        } else {
            Log.e("ContentValues", "Record OE No persistido. Leido no coincide con lo escrito:[" + rowId + "," + post_out.getIdReg() + "]");
        }
        return post_out;
    }


    // Update the record
    public int updatePost(VstPro00 post) {
        // Rewrites only status, exit date, sync, exit user, alta id, sexo and INE number of the
        // row with the bean's id; every other column keeps its value. A null getter writes NULL
        // over the stored value, so the bean must carry current values for all seven fields.
        // Returns the number of rows changed, 0 when no row has that id.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_LAYOUT_STATUS, post.getStatus());
        values.put(KEY_LAYOUT_FECHA_BAJA, post.getFechaBaja());
        values.put(KEY_LAYOUT_SYNC, post.getSync());
        values.put(KEY_LAYOUT_USER_BAJA, post.getUserBaja());
        values.put(KEY_LAYOUT_ID_ALTA, post.getIdRegAlta());
        values.put(KEY_LAYOUT_SEXO, post.getSexo());
        values.put(KEY_LAYOUT_NUMINE, post.getNumIne());

        // The id is a bound argument built with String.valueOf, so a null id binds the text 'null'
        // and matches no row.
        return db.update(TABLE_SA_LAYOUT, values, KEY_LAYOUT_ID_PK + " = ?",
                new String[]{String.valueOf(post.getId())});

    }

    // Update the record
    public int updateEnc64(VstPro00 post) {
        // Writes the three photo Base64 columns and the audio one by primary key and leaves the
        // visit data alone. A null field overwrites the stored text with NULL. Returns the count
        // of rows changed.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_LAYOUT_FOTO_ENC64, post.getEnc64Foto());
        values.put(KEY_LAYOUT_FOTO2_ENC64, post.getEnc64Foto2());
        values.put(KEY_LAYOUT_FOTO3_ENC64, post.getEnc64Foto3());
        values.put(KEY_LAYOUT_AUDIO_ENC64, post.getEnc64Audio());

        //...para actualizar solamente las fotos y el audio codificados.
        return db.update(TABLE_SA_LAYOUT, values, KEY_LAYOUT_ID_PK + " = ?",
                new String[]{String.valueOf(post.getId())});

    }

    //Update Auto
    public int updateAuto(VstAuto00 post) {
        // Closes or adjusts a vehicle row by id. It writes status, exit date, people still on
        // site, sync, exit user and alta id, and stores the bean's idReg into sa_lay_id_fk_id.
        // Null fields become NULL. Returns the count of rows changed.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_LAYOUT_STATUS, post.getStatus());
        values.put(KEY_LAYOUT_FECHA_BAJA, post.getFechaBaja());

        // People still on site is the only count this method changes; sa_lay_num_pers stays as it
        // was inserted.
        values.put(KEY_LAY_AUTO_NPERS_SITIO, post.getNumPersSitio());

        values.put(KEY_LAYOUT_SYNC, post.getSync());
        values.put(KEY_LAYOUT_USER_BAJA, post.getUserBaja());
        values.put(KEY_LAYOUT_ID_ALTA, post.getIdRegAlta());
        values.put(KEY_LAY_AUTO_ID_FK, post.getIdReg());

        return db.update(TABLE_SA_LAYOUT_AUTO, values, KEY_LAYOUT_ID_PK + " = ?",
                new String[]{String.valueOf(post.getId())});

    }


    // Get all posts and autos in the database
    public ArrayList<VstPro00> getAllPostsAutos() {
        // Builds one list of visitors and vehicles, newest first, all as VstPro00 beans. Vehicle
        // rows come back with idAuto -1, an empty user, and empty tipo, mail, photo, sexo, INE,
        // area, audio and usb. Their gafete holds the vehicle's sa_lay_num_gafete.
        ArrayList<VstPro00> posts = new ArrayList<>();
        // UNION ALL needs the same column count in both SELECTs, twenty here, and the result takes
        // its column names from the first one. So vehicle columns and literals line up by
        // position, and the loop reads them through the visitor constants. For the sort, substr
        // 7,4 gives the year, 4,2 the month, 1,2 the day and 12 onward the clock, so dd-mm-yyyy
        // HH:MM:SS becomes yyyymmddHH:MM:SS. A descending text sort of that string puts the newest
        // row first across both tables.
        String POSTS_SELECT_QUERY = String.format("select * from ("+

                        "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s " +
                        "from %s union all " +


                        "Select %s, -1, '', %s, %s, %s, %s, %s, %s, %s, %s, %s, '', '', '', '', '', '', '', '' " +
                        "from %s" +

                        ") order by " +  //Fecha en string reordenada a Y+m+d+hora, descendente
                        "substr(sa_lay_fecha,7,4)||substr(sa_lay_fecha,4,2)||substr(sa_lay_fecha,1,2)||substr(sa_lay_fecha,12) desc"

                , KEY_LAYOUT_ID_PK, KEY_LAYOUT_ID_FK_AUTO, KEY_LAYOUT_USER, KEY_LAYOUT_FECHA, KEY_LAYOUT_FECHA_BAJA, KEY_LAYOUT_STATUS
                , KEY_LAYOUT_GAFETE, KEY_LAYOUT_SYNC, KEY_LAYOUT_LAT, KEY_LAYOUT_LNG, KEY_LAYOUT_USER_BAJA, KEY_LAYOUT_ID_ALTA, KEY_LAYOUT_TIPO, KEY_LAYOUT_MAIL, KEY_LAYOUT_FOTO_URL, KEY_LAYOUT_SEXO, KEY_LAYOUT_NUMINE, KEY_LAYOUT_AREA, KEY_LAYOUT_AUDIO_URL, KEY_USB

                //VISITANTES
                , TABLE_SA_LAYOUT
                //..dado el union all
                , KEY_LAYOUT_ID_PK, KEY_LAYOUT_FECHA, KEY_LAYOUT_FECHA_BAJA, KEY_LAYOUT_STATUS
                , KEY_LAY_AUTO_NUM_GAFETE, KEY_LAYOUT_SYNC, KEY_LAYOUT_LAT, KEY_LAYOUT_LNG, KEY_LAYOUT_USER_BAJA, KEY_LAYOUT_ID_ALTA

                //VEHICULOS
                , TABLE_SA_LAYOUT_AUTO);

                    SQLiteDatabase db = getReadableDatabase();

                    // The cursor is opened before the try, so only failures while mapping rows
                    // reach the catch below.
                    Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, null);

                    try {
                        // Any exception while mapping, such as a column name getColumnIndex cannot
                        // find, ends the loop. The rows already added are returned and the rest
                        // are dropped, with only a debug log. The other list methods here follow
                        // the same rule.
                        if (cursor.moveToFirst()) {
                            do {
                                VstPro00 newPost = new VstPro00();
                                // For vehicle rows this is the vehicle's own key, so ids from the
                                // two tables can repeat within one list; idAuto tells them apart.
                                newPost.setId(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_PK)));
                                newPost.setIdRegAlta(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_ALTA)));
                                // Vehicle rows read the literal -1 from the second SELECT here.
                                newPost.setIdAuto(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_FK_AUTO)));
                                newPost.setUser(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER)));
                                newPost.setUserBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER_BAJA)));
                                newPost.setFecha(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA)));
                                // For vehicle rows this holds the sa_lay_num_gafete value.
                                newPost.setGafete(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_GAFETE)));
                                newPost.setFechaBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA_BAJA)));
                                newPost.setStatus(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_STATUS)));
                                newPost.setSync(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SYNC)));
                                newPost.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LAT)));
                                newPost.setLng(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LNG)));
                                newPost.setTipo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO)));
                                newPost.setMail(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_MAIL)));
                                newPost.setUrlFoto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL)));
                                newPost.setSexo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SEXO)));
                                newPost.setNumIne(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NUMINE)));
                                newPost.setArea(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AREA)));
                                newPost.setUrlAudio(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AUDIO_URL)));
                                // Visitor rows carry '2' here unless something else was stored;
                                // vehicle rows carry ''.
                                newPost.setUsb(cursor.getString(cursor.getColumnIndex(KEY_USB)));
                                posts.add(newPost);

                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        Log.d("ContentValues", "Error while trying to get posts from database");
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

            return posts;
        }


    // Get all posts in the database por sync...sync tiene varios status posibles.
    public ArrayList<VstPro00> getAllPostsXSync(String modo) {
        ArrayList<VstPro00> posts = new ArrayList<>();
        // Returns every visitor row whose sync text equals modo, with all visit fields plus the
        // audio Base64, device name and serial. modo is written into the SQL text as it stands,
        // not bound, so it must already be a valid SQL value. A bare 3 meets the TEXT column and
        // is compared as '3', matching rows left at the default.
        String POSTS_SELECT_QUERY = String.format("SELECT * FROM %s where %s=%s", TABLE_SA_LAYOUT,KEY_LAYOUT_SYNC,modo);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, null);
        try {
            // No match leaves the list empty rather than null.
            if (cursor.moveToFirst()) {
                do {
                    VstPro00 newPost = new VstPro00();
                    newPost.setId(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_PK)));
                    newPost.setIdAuto(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_FK_AUTO)));
                    newPost.setIdRegAlta(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_ALTA)));
                    newPost.setNombre(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NOMBRE)));
                    newPost.setUser(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER)));
                    newPost.setUserBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER_BAJA)));
                    newPost.setUrlFoto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL)));
                    newPost.setUrlAudio(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AUDIO_URL)));
                    newPost.setUrlFoto2(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL2)));
                    newPost.setUrlFoto3(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL3)));
                    newPost.setEmpresa(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_EMP)));
                    newPost.setAsunto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_ASUNTO)));
                    newPost.setArea(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AREA)));
                    newPost.setVisita(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_VISITA)));
                    newPost.setFecha(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA)));
                    newPost.setGafete(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_GAFETE)));
                    newPost.setFechaBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA_BAJA)));
                    newPost.setStatus(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_STATUS)));
                    newPost.setSexo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SEXO)));
                    newPost.setTipoIdent(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO_IDENT)));
                    newPost.setSync(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SYNC)));
                    newPost.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LAT)));
                    newPost.setLng(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LNG)));
                    newPost.setTipo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO)));
                    newPost.setOcr(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_OCR)));
                    newPost.setMail(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_MAIL)));
                    newPost.setTipoIne(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO_INE)));
                    newPost.setNumIne(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NUMINE)));
                    // The audio Base64 and the two device columns are read in this list only; the
                    // other visitor lookups leave them unset on the bean.
                    newPost.setEnc64Audio(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AUDIO_ENC64)));
                    newPost.setDeviceName(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME)));
                    newPost.setDeviceSerial(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_SERIAL)));     //Serie del dispositivo tomado del usb

                    posts.add(newPost);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return posts;
    }

    // Get all posts in the database
    public ArrayList<VstPro00> getAllPosts() {
        ArrayList<VstPro00> posts = new ArrayList<>();
        // The whole visitor table in table order, mapped like getAllPostsXSync but without the
        // audio Base64 and device columns.
        String POSTS_SELECT_QUERY = String.format("SELECT * FROM %s", TABLE_SA_LAYOUT);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    VstPro00 newPost = new VstPro00();
                    newPost.setId(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_PK)));
                    newPost.setIdAuto(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_FK_AUTO)));
                    newPost.setIdRegAlta(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_ALTA)));
                    newPost.setNombre(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NOMBRE)));
                    newPost.setUser(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER)));
                    newPost.setUserBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER_BAJA)));
                    newPost.setUrlFoto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL)));
                    newPost.setUrlAudio(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AUDIO_URL)));
                    newPost.setUrlFoto2(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL2)));
                    newPost.setUrlFoto3(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL3)));
                    newPost.setEmpresa(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_EMP)));
                    newPost.setAsunto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_ASUNTO)));
                    newPost.setArea(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AREA)));
                    newPost.setVisita(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_VISITA)));
                    newPost.setFecha(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA)));
                    newPost.setGafete(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_GAFETE)));
                    newPost.setFechaBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA_BAJA)));
                    newPost.setStatus(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_STATUS)));
                    newPost.setSexo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SEXO)));
                    newPost.setTipoIdent(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO_IDENT)));
                    newPost.setSync(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SYNC)));
                    newPost.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LAT)));
                    newPost.setLng(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LNG)));
                    newPost.setTipo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO)));
                    newPost.setOcr(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_OCR)));
                    newPost.setMail(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_MAIL)));
                    newPost.setTipoIne(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO_INE)));
                    newPost.setNumIne(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NUMINE)));
                    posts.add(newPost);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return posts;
    }




    // Get specific UO by id
    public VstUOperativa getPostsOE(VstUOperativa post) {
        // Looks a unit up by idReg, which is formatted into the SQL. Returns null when no row has
        // that key, and addUO treats that null as 'not yet stored'.
        SQLiteDatabase db = getReadableDatabase();
        VstUOperativa newPost = null;

        String POSTS_SELECT_QUERY = String.format("SELECT %s, %s, %s FROM %s where %s = %s"
                , KEY_LAY_UO_ID_PK, KEY_LAY_UO_UNIDAD, KEY_LAY_UO_ESTATUS, TABLE_SA_LAYOUT_UO   //from TABLE
                , KEY_LAY_UO_ID_PK, post.getIdReg()); // where

        Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, null);
        try {
            // The key is unique, so at most one row comes back and the loop runs once.
            if (cursor.moveToFirst()) {
                do {
                    newPost = new VstUOperativa();
                    newPost.setIdReg(cursor.getInt(cursor.getColumnIndex(KEY_LAY_UO_ID_PK)));
                    newPost.setUnidad(cursor.getString(cursor.getColumnIndex(KEY_LAY_UO_UNIDAD)));
                    newPost.setEstatus(cursor.getString(cursor.getColumnIndex(KEY_LAY_UO_ESTATUS)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get UOperativa from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return newPost;
    }


    // Get all UO in the database
    public ArrayList<VstUOperativa> getAllPostsUO() {
        // Every unit row, including the two seeded by onCreate, in table order.
        ArrayList<VstUOperativa> posts = new ArrayList<>();
        String POSTS_SELECT_QUERY = String.format("SELECT * FROM %s", TABLE_SA_LAYOUT_UO);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    VstUOperativa newPost = new VstUOperativa();
                    newPost.setIdReg(cursor.getInt(cursor.getColumnIndex(KEY_LAY_UO_ID_PK)));
                    newPost.setUnidad(cursor.getString(cursor.getColumnIndex(KEY_LAY_UO_UNIDAD)));
                    newPost.setEstatus(cursor.getString(cursor.getColumnIndex(KEY_LAY_UO_ESTATUS)));

                    posts.add(newPost);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get UO from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return posts;
    }


    // Get specific post in the database, by id or by fecha and user
    public VstPro00 getPosts(VstPro00 post) {

        // Two lookups share one mapping loop. With a null id it selects by exact fecha and user
        // through bound arguments; otherwise it selects by primary key, with the id formatted into
        // the SQL. Null is returned when nothing matches, and addPost relies on that null to
        // decide the row is new.
        SQLiteDatabase db = getReadableDatabase();
        VstPro00 newPost = null;
        String POSTS_SELECT_QUERY;
        String[] selectionArgs = null;

        if (post.getId() == null) {   //buscar por fecha y usuario
            POSTS_SELECT_QUERY = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s where %s = ? and %s = ?"
                    , KEY_LAYOUT_ID_PK, KEY_LAYOUT_ID_FK_AUTO, KEY_LAYOUT_ID_ALTA, KEY_LAYOUT_NOMBRE, KEY_LAYOUT_USER, KEY_LAYOUT_USER_BAJA, KEY_LAYOUT_FOTO_URL, KEY_LAYOUT_AUDIO_URL, KEY_LAYOUT_FOTO_URL2, KEY_LAYOUT_FOTO_URL3, KEY_LAYOUT_EMP, KEY_LAYOUT_ASUNTO, KEY_LAYOUT_AREA, KEY_LAYOUT_VISITA, KEY_LAYOUT_FECHA, KEY_LAYOUT_GAFETE, KEY_LAYOUT_FECHA_BAJA, KEY_LAYOUT_STATUS, KEY_LAYOUT_SEXO, KEY_LAYOUT_TIPO_IDENT, KEY_LAYOUT_SYNC, KEY_LAYOUT_LAT, KEY_LAYOUT_LNG, KEY_LAYOUT_TIPO, KEY_LAYOUT_MAIL, KEY_LAYOUT_NUMINE
                    , TABLE_SA_LAYOUT // from TABLE
                    , KEY_LAYOUT_FECHA, KEY_LAYOUT_USER); // where
            // A null fecha or user becomes the text 'null' through String.valueOf, so it matches
            // only rows holding that exact text.
            selectionArgs = new String[]{String.valueOf(post.getFecha()), String.valueOf(post.getUser())};
        } else {
            // The select list must name every column the loop below reads, since getColumnIndex
            // returns -1 for an absent column and the read then falls into the catch.
            POSTS_SELECT_QUERY = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s where %s = %s"
                    , KEY_LAYOUT_ID_PK, KEY_LAYOUT_ID_FK_AUTO, KEY_LAYOUT_ID_ALTA, KEY_LAYOUT_NOMBRE, KEY_LAYOUT_USER, KEY_LAYOUT_USER_BAJA, KEY_LAYOUT_FOTO_URL, KEY_LAYOUT_AUDIO_URL, KEY_LAYOUT_FOTO_URL2, KEY_LAYOUT_FOTO_URL3, KEY_LAYOUT_EMP, KEY_LAYOUT_ASUNTO, KEY_LAYOUT_AREA, KEY_LAYOUT_VISITA, KEY_LAYOUT_FECHA, KEY_LAYOUT_GAFETE, KEY_LAYOUT_FECHA_BAJA, KEY_LAYOUT_STATUS, KEY_LAYOUT_SEXO, KEY_LAYOUT_TIPO_IDENT, KEY_LAYOUT_SYNC, KEY_LAYOUT_LAT, KEY_LAYOUT_LNG, KEY_LAYOUT_TIPO, KEY_LAYOUT_MAIL, KEY_LAYOUT_NUMINE
                    , TABLE_SA_LAYOUT    //from TABLE
                    , KEY_LAYOUT_ID_PK, post.getId());        //where
        }
        Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, selectionArgs);
        try {
            // When several rows match, each pass replaces newPost, so the last row in cursor order
            // is returned.
            if (cursor.moveToFirst()) {
                do {
                    newPost = new VstPro00();
                    newPost.setId(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_PK)));
                    newPost.setIdAuto(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_FK_AUTO)));
                    newPost.setIdRegAlta(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_ALTA)));
                    newPost.setNombre(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NOMBRE)));
                    newPost.setUser(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER)));
                    newPost.setUserBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER_BAJA)));
                    newPost.setUrlFoto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL)));
                    newPost.setUrlAudio(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AUDIO_URL)));
                    newPost.setUrlFoto2(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL2)));
                    newPost.setUrlFoto3(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL3)));
                    newPost.setEmpresa(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_EMP)));
                    newPost.setAsunto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_ASUNTO)));
                    newPost.setArea(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AREA)));
                    newPost.setVisita(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_VISITA)));
                    newPost.setFecha(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA)));
                    newPost.setGafete(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_GAFETE)));
                    newPost.setFechaBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA_BAJA)));
                    newPost.setStatus(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_STATUS)));
                    newPost.setSexo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SEXO)));
                    newPost.setTipoIdent(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO_IDENT)));
                    newPost.setSync(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SYNC)));
                    newPost.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LAT)));
                    newPost.setLng(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LNG)));
                    newPost.setTipo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO)));
                    newPost.setMail(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_MAIL)));
                    newPost.setNumIne(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NUMINE)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return newPost;
    }



    // Get specific post by INE number of a visitor
    public VstPro00 getPostsByIne(VstPro00 post) {

        // Finds a visitor by INE number through a bound argument. Returns null when the number is
        // null or no row matches. With several visits under one number, the last row in cursor
        // order wins, since each pass replaces newPost.
        VstPro00 newPost = null;
        if (post.getNumIne() != null){  //Vacio...mejor ni haga la query

            // Names every column the loop reads, including tipo_ine and ocr, which getPosts does
            // not select; adding a setter below means adding its column here.
            String POSTS_SELECT_QUERY = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s where %s = ?"
                    , KEY_LAYOUT_ID_PK, KEY_LAYOUT_ID_FK_AUTO, KEY_LAYOUT_ID_ALTA, KEY_LAYOUT_NOMBRE, KEY_LAYOUT_USER, KEY_LAYOUT_USER_BAJA, KEY_LAYOUT_FOTO_URL, KEY_LAYOUT_AUDIO_URL, KEY_LAYOUT_FOTO_URL2, KEY_LAYOUT_FOTO_URL3, KEY_LAYOUT_EMP, KEY_LAYOUT_ASUNTO, KEY_LAYOUT_AREA, KEY_LAYOUT_VISITA, KEY_LAYOUT_FECHA, KEY_LAYOUT_GAFETE, KEY_LAYOUT_FECHA_BAJA, KEY_LAYOUT_STATUS, KEY_LAYOUT_SEXO, KEY_LAYOUT_TIPO_IDENT, KEY_LAYOUT_SYNC, KEY_LAYOUT_LAT, KEY_LAYOUT_LNG, KEY_LAYOUT_TIPO, KEY_LAYOUT_MAIL, KEY_LAYOUT_NUMINE, KEY_LAYOUT_TIPO_INE, KEY_LAYOUT_OCR
                    , TABLE_SA_LAYOUT, KEY_LAYOUT_NUMINE); // where

            SQLiteDatabase dbf = getReadableDatabase();
            Cursor cursor = dbf.rawQuery(POSTS_SELECT_QUERY, new String[]{post.getNumIne()});
            try {
                if (cursor.moveToFirst()) {
                    do {
                        newPost = new VstPro00();
                        newPost.setId(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_PK)));
                        newPost.setIdAuto(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_FK_AUTO)));
                        newPost.setIdRegAlta(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_ALTA)));
                        newPost.setNombre(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NOMBRE)));
                        newPost.setUser(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER)));
                        newPost.setUserBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER_BAJA)));
                        newPost.setUrlFoto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL)));
                        newPost.setUrlAudio(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AUDIO_URL)));
                        newPost.setUrlFoto2(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL2)));
                        newPost.setUrlFoto3(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL3)));
                        newPost.setEmpresa(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_EMP)));
                        newPost.setAsunto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_ASUNTO)));
                        newPost.setArea(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AREA)));
                        newPost.setVisita(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_VISITA)));
                        newPost.setFecha(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA)));
                        newPost.setGafete(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_GAFETE)));
                        newPost.setFechaBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA_BAJA)));
                        newPost.setStatus(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_STATUS)));
                        newPost.setSexo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SEXO)));
                        newPost.setTipoIdent(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO_IDENT)));
                        newPost.setSync(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SYNC)));
                        newPost.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LAT)));
                        newPost.setLng(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LNG)));
                        newPost.setTipo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO)));
                        newPost.setMail(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_MAIL)));
                        newPost.setTipoIne(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO_INE)));
                        newPost.setNumIne(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NUMINE)));
                        newPost.setOcr(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_OCR)));

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.d("ContentValues", "Error while trying to get posts from database");
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return newPost;
        }
        return null;
    }


    // Get all Autos in the database por sync...sync tiene varios status posibles.
    public ArrayList<VstAuto00> getAllAutoXSync(String modo) {
        ArrayList<VstAuto00> posts = new ArrayList<>();
        // Vehicle counterpart of getAllPostsXSync, with the same rule that modo is written into
        // the SQL unbound.
        String POSTS_SELECT_QUERY = String.format("SELECT * FROM %s where %s=%s", TABLE_SA_LAYOUT_AUTO,KEY_LAYOUT_SYNC,modo);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    VstAuto00 newPost = new VstAuto00();
                    newPost.setId(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_PK)));
                    // idReg comes from sa_lay_id_fk_id, the column updateAuto fills from the same
                    // bean field, so a value survives a round trip.
                    newPost.setIdReg(cursor.getInt(cursor.getColumnIndex(KEY_LAY_AUTO_ID_FK)));
                    newPost.setIdRegAlta(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_ALTA)));
                    newPost.setPlaca(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_PLACA)));
                    newPost.setMarca(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_MARCA)));
                    newPost.setMod(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_MOD)));
                    newPost.setUser(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER)));
                    newPost.setUserBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER_BAJA)));
                    newPost.setUrlFoto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL)));
                    newPost.setUrlFoto2(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL2)));
                    newPost.setFecha(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA)));
                    newPost.setFechaBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA_BAJA)));
                    newPost.setStatus(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_STATUS)));
                    newPost.setNumPersSitio(cursor.getInt(cursor.getColumnIndex(KEY_LAY_AUTO_NPERS_SITIO)));
                    newPost.setNumPers(cursor.getInt(cursor.getColumnIndex(KEY_LAY_AUTO_NUM_PERS)));
                    newPost.setNumGafete(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_NUM_GAFETE)));
                    newPost.setSync(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SYNC)));
                    newPost.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LAT)));
                    newPost.setLng(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LNG)));
                    newPost.setUrlFoto3(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL3)));

                    posts.add(newPost);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return posts;
    }



    // Get all Autos in the database
    public ArrayList<VstAuto00> getAllAuto() {
        ArrayList<VstAuto00> posts = new ArrayList<>();
        // Every vehicle row in table order, mapped field for field like getAllAutoXSync.
        String POSTS_SELECT_QUERY = String.format("SELECT * FROM %s", TABLE_SA_LAYOUT_AUTO);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    VstAuto00 newPost = new VstAuto00();
                    newPost.setId(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_PK)));
                    newPost.setIdReg(cursor.getInt(cursor.getColumnIndex(KEY_LAY_AUTO_ID_FK)));
                    newPost.setIdRegAlta(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_ALTA)));
                    newPost.setPlaca(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_PLACA)));
                    newPost.setMarca(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_MARCA)));
                    newPost.setMod(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_MOD)));
                    newPost.setUser(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER)));
                    newPost.setUserBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER_BAJA)));
                    newPost.setUrlFoto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL)));
                    newPost.setUrlFoto2(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL2)));
                    newPost.setFecha(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA)));
                    newPost.setFechaBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA_BAJA)));
                    newPost.setStatus(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_STATUS)));
                    newPost.setNumPersSitio(cursor.getInt(cursor.getColumnIndex(KEY_LAY_AUTO_NPERS_SITIO)));
                    newPost.setNumPers(cursor.getInt(cursor.getColumnIndex(KEY_LAY_AUTO_NUM_PERS)));
                    newPost.setNumGafete(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_NUM_GAFETE)));
                    newPost.setSync(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SYNC)));
                    newPost.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LAT)));
                    newPost.setLng(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LNG)));
                    newPost.setUrlFoto3(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL3)));
                    posts.add(newPost);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return posts;
    }



    // Get specific Auto in the database, by id or by fecha and user
    public VstAuto00 getAuto(VstAuto00 post) {

        // Returns null when no row matches, which addAuto reads as 'not yet stored'. A bean with
        // an id is found by primary key; one without is searched by fecha and user.
        SQLiteDatabase db = getReadableDatabase();
        VstAuto00 newPost = null;
        String POSTS_SELECT_QUERY;
        String[] selectionArgs = null;

        if (post.getId() == null){
            POSTS_SELECT_QUERY = String.format("SELECT * FROM %s where %s = ? and %s = ?"
                    , TABLE_SA_LAYOUT_AUTO //from TABLE
                    , KEY_LAYOUT_FECHA, KEY_LAYOUT_USER); // where
            selectionArgs = new String[]{String.valueOf(post.getFecha()), String.valueOf(post.getUser())};

        }else{
            // SELECT * returns every column of sa_layout_auto, so each column the loop reads is
            // present, in this branch as in the one above.
            POSTS_SELECT_QUERY = String.format("SELECT * FROM %s where %s = %s "
                    , TABLE_SA_LAYOUT_AUTO, KEY_LAYOUT_ID_PK, post.getId()); //from TABLE
        }

        // selectionArgs stays null for the id branch, whose value is already written into the SQL
        // text.
        Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, selectionArgs);
        Log.i("ContentValues", "Registros Leidos:" + cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                // As in getPosts, each matching row replaces newPost, so the last one is returned.
                do {
                    newPost = new VstAuto00();
                    newPost.setId(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_PK)));
                    newPost.setIdRegAlta(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_ALTA)));
                    newPost.setPlaca(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_PLACA)));
                    newPost.setMarca(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_MARCA)));
                    newPost.setMod(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_MOD)));
                    newPost.setUserBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER_BAJA)));
                    newPost.setUrlFoto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL)));
                    newPost.setUrlFoto2(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL2)));
                    newPost.setFecha(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA)));
                    newPost.setFechaBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA_BAJA)));
                    newPost.setStatus(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_STATUS)));
                    newPost.setNumPersSitio(cursor.getInt(cursor.getColumnIndex(KEY_LAY_AUTO_NPERS_SITIO)));
                    newPost.setNumPers(cursor.getInt(cursor.getColumnIndex(KEY_LAY_AUTO_NUM_PERS)));
                    newPost.setNumGafete(cursor.getString(cursor.getColumnIndex(KEY_LAY_AUTO_NUM_GAFETE)));

                    newPost.setSync(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SYNC)));
                    newPost.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LAT)));
                    newPost.setLng(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LNG)));
                    newPost.setUrlFoto3(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL3)));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get autos from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return newPost;
    }




    // Get visitors still on site that belong to an auto
    public ArrayList<VstPro00> getPostsXAuto(VstAuto00 post) {
        ArrayList<VstPro00> posts = new ArrayList<>();

        // Lists the visitors tied to a vehicle whose status is still 'En Sitio', the default
        // addPost leaves on new rows. Visitors marked out through updatePost drop from this list.
        // The vehicle id is formatted into the SQL, and SQLite takes the double-quoted En Sitio as
        // a string literal because no column has that name.
        String POSTS_SELECT_QUERY = String.format("SELECT * from %s where %s = %s and %s=\"En Sitio\""
                , TABLE_SA_LAYOUT  //from TABLE
                , KEY_LAYOUT_ID_FK_AUTO, post.getId(), KEY_LAYOUT_STATUS); // where

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    VstPro00 newPost = new VstPro00();
                    newPost.setId(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_PK)));
                    // Every row here carries the vehicle's id in this field, since the query
                    // filters on it.
                    newPost.setIdAuto(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_FK_AUTO)));
                    newPost.setIdRegAlta(cursor.getInt(cursor.getColumnIndex(KEY_LAYOUT_ID_ALTA)));
                    newPost.setNombre(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_NOMBRE)));
                    newPost.setUser(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER)));
                    newPost.setUserBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_USER_BAJA)));
                    newPost.setUrlFoto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL)));
                    newPost.setUrlFoto2(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL2)));
                    newPost.setUrlFoto3(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FOTO_URL3)));
                    newPost.setEmpresa(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_EMP)));
                    newPost.setAsunto(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_ASUNTO)));
                    newPost.setArea(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_AREA)));
                    newPost.setVisita(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_VISITA)));
                    newPost.setFecha(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA)));
                    newPost.setGafete(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_GAFETE)));
                    newPost.setFechaBaja(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_FECHA_BAJA)));
                    newPost.setStatus(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_STATUS)));
                    newPost.setSexo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SEXO)));
                    newPost.setTipoIdent(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO_IDENT)));
                    newPost.setSync(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_SYNC)));
                    newPost.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LAT)));
                    newPost.setLng(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_LNG)));
                    newPost.setTipo(cursor.getString(cursor.getColumnIndex(KEY_LAYOUT_TIPO)));

                    posts.add(newPost);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // An empty list means no visitor of that vehicle is still on site, or that the first row
        // failed to map.
        return posts;
    }


}
