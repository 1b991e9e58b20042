package v2.app.v2apptool;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/*
 * La seguente classe rappresenta il parser che legge e scrive il contenuto
 * dei file xml dei parametri e degli eventi.
 */

class XmlParser {

    // ArrayList contenente le descrizioni dei parametri recuperate dal database
    ArrayList<String> descrizione;
    // ArrayList contenente la variabile visualizzata sull'applicazione (convertita a stringa)
    ArrayList<String> mVisParametri;
    // ArrayList contenente il buffer della variabile da visualizzare(String) in formato numerico
    ArrayList<String> mVisBuffer;
    // ArrayList contenente i limiti dei valori dell'algoritmo
    ArrayList<String> limite;
    // ArrayList contenente gli id dell'algoritmo
    ArrayList<String> idAlgoritmo;
    // ArrayList contenente il tipo dati dell'algoritmo
    ArrayList<String> tipo;
    // Vettore contenente la descrizione delle variabili di sistema del buffer dei parametri
    String[] mParametri;
    // Buffer dei valori dei parametri, indicizzato per idParam
    String[] mBuffer;
    // Variabile di appoggio per la versione del file xml
    String mVersion;
    // ArrayList per il controllo della lingua di ogni variabile caricata nel frame
    private ArrayList<String> country;
    // Variabile di appoggio per l'id del prodotto
    String mIDProduct;
    // Variabile di appoggio per le lingue del file xml
    private String mLanguage;
    // Indice utilizzato durante la visualizzazione delle informazioni nel frame
    private int mIndex;
    // Variabile di appoggio per il codice della centrale
    String mControlUnitCode;
    // Codici degli eventi

    ArrayList<String> codiceEventi;
    // Descrizione degli eventi
    ArrayList<String> descrizioneEventi;
    /**
     * State of the control unit for each event, read from controlUnitState and indexed like
     * codiceEventi.
     */
    ArrayList<String> statoCentrale;
    // DB SQlite utilizzato per il recupero della descrizione dei campi
    private SQLiteAssetHelper mDatabase;
    // Variabile contenente il package dell'applicazione
    private String mPackageName;
    // Context
    private Context mContext;

    /**
     * Every list is filled up front by Utils.inizializzaLista, because the readers write with
     * set(mIndex, ...) rather than add; a file with more entries than the lists hold fails on set.
     */
    XmlParser(Context context) {
        this.mContext = context;
        mParametri = Utils.inizializzaVettore();
        mBuffer = Utils.inizializzaVettore();
        mVisParametri = Utils.inizializzaLista();
        idAlgoritmo = Utils.inizializzaLista();
        limite = Utils.inizializzaLista();
        mVisBuffer = Utils.inizializzaLista();
        country = Utils.inizializzaLista();
        descrizione = Utils.inizializzaLista();
        tipo = Utils.inizializzaLista();
        codiceEventi = Utils.inizializzaLista();
        descrizioneEventi = Utils.inizializzaLista();
        statoCentrale = Utils.inizializzaLista();
        mIndex = 0;
        mPackageName = mContext.getPackageName();
    }

    /**
     * Returns how many parameter entries were read, which is the number of filled slots in the
     * per-index lists.
     */
    int parse(InputStream inputStream) throws XmlPullParserException, IOException {
        try {
            // Inizialized Pull XML
            XmlPullParser parser = Xml.newPullParser();
            // Disable namespace
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Set InputStream on Pull XML
            parser.setInput(inputStream, null);
            // Moves to the root start tag, so readFeed can require it to be "ctrl".
            parser.nextTag();
            // Read the first tag (ctrl)
            readFeed(parser);
        } finally {
            // Chiudo l'inputstream dopo che ho ottenuto le informazioni
            inputStream.close();
        }
        // mIndex is never reset, so a second parse on the same instance continues after the
        // earlier entries.
        return mIndex;
    }

    /**
     * Fills codiceEventi, descrizioneEventi and statoCentrale through the same shared mIndex used
     * by parse.
     */
    void parseEventi(InputStream inputStream) throws XmlPullParserException, IOException {
        try {
            // Inizialized Pull XML
            XmlPullParser parser = Xml.newPullParser();
            // Disable namespace
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Set InputStream on Pull XML
            parser.setInput(inputStream, null);
            // Moves to the root start tag, so readFeedEventi can require it to be "ctrl".
            parser.nextTag();
            // Read the first tag (ctrl)
            readFeedEventi(parser);
        } finally {
            // Chiudo l'inputstream dopo che ho ottenuto le informazioni
            inputStream.close();
        }
    }

    // Funzione richiamata con "parser.nextTag()" che analizza appunto tale tag
    private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Controllo di essere nel tag corretto
        parser.require(XmlPullParser.START_TAG, null, "ctrl");
        // Get the code of the control unit (<ctrl code=...>)
        mControlUnitCode = readAttribute(parser, "code");
        // Get the version of XML file (ver= x.x)
        mVersion = readAttribute(parser, "ver");
        // Apertura database SQlite utilizzato per il recupero della descrizione dei parametri
        mDatabase = new SQLiteAssetHelper(mContext, "dbApp.db", "data/data/" + mPackageName + "/databases", null, 1);
        // The database must be open before the loop, because readEntry looks up each description
        // through it.
        mDatabase.createOrOpenDatabase(false);
        // Walks the whole document and ignores every element that is not "parameter"; an acronimo
        // is handled inside readEntry.
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                //Controllo(nextTag) che non ci siano altri tag start
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    // Vado avanti poichè non c'è il tag di inizio --> inzio maniera ciclica a cercare le informazioni
                    continue;
                }
                // Controllo se il tag è = "parameter"
                if (parser.getName().equals("parameter")) {
                    // Leggo le informazioni del parametro
                    readEntry(parser);
                } // end if
            } // end while
        } finally {
            // Closed also when readEntry throws
            mDatabase.close();
        }
    }

    /**
     * Same walk as readFeed but for "event" elements, and without the database.
     */
    private void readFeedEventi(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Controllo di essere nel tag corretto
        parser.require(XmlPullParser.START_TAG, null, "ctrl");
        // Get the code of the control unit (<ctrl code=...>)
        mControlUnitCode = readAttribute(parser, "code");
        // Get the version of XML file (ver= x.x)
        mVersion = readAttribute(parser, "ver");
        // Read only for events; the parameter reader leaves mLanguage unchanged.
        mLanguage = readAttribute(parser, "languages");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            //Controllo(nextTag) che non ci siano altri tag start
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                // Vado avanti poichè non c'è il tag di inizio --> inzio maniera ciclica a cercare le informazioni
                continue;
            }
            // Controllo se il tag è = "event"
            if (parser.getName().equals("event")) {
                // Leggo le informazioni dell'evento
                readEntryEventi(parser);
            } // end if
        } // end while
    }

    /**
     * Stores one parameter in the slot at mIndex. idDescr must be numeric, or parseInt throws and
     * parsing stops.
     */
    private void readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "parameter");
        // Ottenimento variabile da visualizzare
        mVisParametri.set(mIndex, readAttribute(parser, "idParam"));
        // recupero il tipo della variabile
        tipo.set(mIndex, readAttribute(parser, "idTipo"));
        // recupero id dell'algoritmo da applicare alla variabile
        idAlgoritmo.set(mIndex, readAttribute(parser, "idAlgoritmo"));
        // recupero i limiti dell'algoritmo da applicare alla variabile
        limite.set(mIndex, readAttribute(parser, "limiti"));
        // The raw value is later copied into mBuffer at the idParam slot.
        mVisBuffer.set(mIndex, readAttribute(parser, "valore"));
        // Overwritten by each parameter, so only the last idProdotto is kept.
        mIDProduct = readAttribute(parser, "idProdotto");
        // Recupero della descrizione della variabile
        descrizione.set(mIndex, mDatabase.getDesc(Integer.parseInt(readAttribute(parser, "idDescr"))));
        // Reads children until the first END_TAG. With nesting like parameter > acronimi >
        // acronimo, that END_TAG belongs to acronimo, which ends the loop.
        while (true) {
            // Controllo(nextTag) che non ci siano altri tag start
            if (parser.next() == XmlPullParser.END_TAG) {
                // The closing tag that ends this loop is not consumed by the outer walk in
                // readFeed.
                break;
            } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                // Vado avanti poichè non c'è il tag di inizio --> inzio maniera ciclica a cercare le informazioni
                continue;
            }
            // Controllo se il tag è = "acronimo"
            if (parser.getName().equals("acronimo")) {
                // idParam is the index into mParametri/mBuffer; for example idParam="12" writes
                // mParametri[12]. It must be numeric and inside the array bounds.
                mParametri[Integer.parseInt(mVisParametri.get(mIndex))] = readAttribute(parser, "label"); // Legge il nome del parametro
                // The value is stored at the same idParam index as the label.
                mBuffer[Integer.parseInt(mVisParametri.get(mIndex))] = mVisBuffer.get(mIndex);
                // After this, mVisParametri holds the label and no longer the numeric id, so this
                // block expects at most one acronimo per parameter.
                mVisParametri.set(mIndex, mParametri[Integer.parseInt(mVisParametri.get(mIndex))]);
                // Recupero lingua per ogni label
                country.add(readAttribute(parser, "country"));
            } // end if
        } // end while
        // Advanced once per parameter even when it has no acronimo child.
        mIndex++;
    }

    /**
     * Collects the code, desc and controlUnitState texts of one event into the slot at mIndex.
     */
    private void readEntryEventi(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "event");
        // nextText consumes through each child's end tag, so the first END_TAG seen here closes
        // the event itself.
        while (true) {
            if (parser.next() == XmlPullParser.END_TAG) {
                break;
            } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                // Vado avanti poichè non c'è il tag di inizio --> inzio maniera ciclica a cercare le informazioni
                continue;
            }
            if (parser.getName().equals("code")) {
                codiceEventi.set(mIndex, parser.nextText());
            }
            if (parser.getName().equals("desc")) {
                descrizioneEventi.set(mIndex, parser.nextText());
            }
            if (parser.getName().equals("controlUnitState")) {
                statoCentrale.set(mIndex, parser.nextText());
            }
        }
        // Advanced once per event even when its children are missing.
        mIndex++;
    }

    // Per recuperare informazioni all'interno del tag xml
    private String readAttribute(XmlPullParser parser, String attributeName) {
        // (namespace, attribute) 1 parametro è il namespace
        return parser.getAttributeValue(null, attributeName);
    }

    // Copia un file xml dagli asset nel percorso indicato
    void copyXmlFromAssets(String mStringPath, String mFileName, String toPath) throws IOException {
        // Lookup order is the plain name, then ".zip", then ".gz". Only ".zip" sets the zip flag.
        InputStream is = null;
        boolean zip = false;
        String filePath = mStringPath + "/" + toPath;
        AssetManager assetManager = mContext.getAssets();
        try {
            // Open the file
            is = assetManager.open(mFileName);
        } catch (IOException e) {
            // A ".gz" asset leaves zip false and is copied through its decompressing stream.
            try {
                // Try with zip extension
                is = assetManager.open(mFileName + ".zip");
                zip = true;
            } catch (IOException e2) {
                try {
                    is = new GZIPInputStream(assetManager.open(mFileName + ".gz"));
                } catch (IOException e1) {
                    // Rethrown with the stack trace of the last failed open.
                    IOException e3 = new IOException("Missing " + mFileName + " file (or .zip, .gz archive) in assets, or target folder not writable");
                    e3.setStackTrace(e1.getStackTrace());
                    throw e3;
                }
            }
        }
        try {
            // The destination is mStringPath/toPath; the missing parent folders are created first.
            File dstFile = new File(filePath);
            if (!dstFile.exists()) {
                dstFile.getParentFile().mkdirs();
                dstFile.createNewFile();
            }
            if (zip) {
                // A null result means the archive contains no matching entry.
                ZipInputStream zis = Utils.getFileFromZip(is);
                if (zis == null) {
                    throw new IOException("Archive is missing a xml file");
                }
                Utils.writeExtractedFileToDisk(zis, new FileOutputStream(dstFile));
            } else {
                Utils.writeExtractedFileToDisk(is, new FileOutputStream(dstFile));
            }
        } catch (Exception e) {
            // Any failure while writing, including the null-archive case above, is reported as
            // this IOException.
            IOException e3 = new IOException("Unable to write " + filePath + " to data directory");
            e3.setStackTrace(e.getStackTrace());
            throw e3;
        }
    }
    // FUNZIONE SERIALIZE PER CREARE IL FILE XML DEI PARAMETRI.

    boolean salvaFileXml(String nomeFile, String path, String NomeCtrl, String ver, String idNomeP1P2, String[] mParams, ArrayList<String> label, ArrayList<String> idAlg, ArrayList<String> limiti, ArrayList<String>
            mvalore, ArrayList<String> idTipo, String idProd, String languages, String note) {
        // Apertura database SQlite utilizzato per il recupero della descrizione dei parametri
        SQLiteAssetHelper db = new SQLiteAssetHelper(mContext, "dbApp.db", "data/data/" + mPackageName + "/databases", null, 1);
        // The file is built in a StringWriter and written to disk only after serialization
        // completes.
        try {
            db.createOrOpenDatabase(false);
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // Set after startDocument, as the serializer expects.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "ctrl");
            serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.attribute(null, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute(null, "name", NomeCtrl);
            serializer.attribute(null, "ver", ver);
            serializer.attribute(null, "code", idNomeP1P2);
            serializer.attribute(null, "languages", languages);
            // The default language is always written as "ita", whatever the languages argument
            // says.
            serializer.attribute(null, "deflang", "ita");
            serializer.startTag(null, "note");
            serializer.text(note);
            serializer.endTag(null, "note");
            serializer.startTag(null, "parameters");
            int idParam = 0;
            // Stops at the first empty label; the label list must contain an empty string after
            // the last entry, or get runs past the end.
            while (label.get(idParam).equals("") == false) {
                // Finchè non trovo la stringa vuota nella label
                if (mvalore.get(idParam).equals("\n") == false) {
                    // The label's position in mParams is written as both idParam and idDescr. If
                    // the label is not found, this equals mParams.length.
                    int indiceLabel = cercaIndice(mParams, label.get(idParam));
                    serializer.startTag(null, "parameter");
                    serializer.attribute(null, "idParam", Integer.toString(indiceLabel));
                    serializer.attribute(null, "idProdotto", idProd);
                    serializer.attribute(null, "idTipo", idTipo.get(idParam));
                    serializer.attribute(null, "idDescr", Integer.toString(indiceLabel));
                    serializer.attribute(null, "idAlgoritmo", idAlg.get(idParam));
                    serializer.attribute(null, "limiti", limiti.get(idParam));
                    // Values for these two indices are comma-separated CustomBits names that are
                    // packed into one sum; every other value is mapped through the database.
                    if (indiceLabel == 183 || indiceLabel == 184) {
                        Log.w("DEBUG", "CUSTOM value -> " + mvalore.get(idParam));
                        serializer.attribute(null, "valore", stringToBits(mvalore.get(idParam)));
                    } else {
                        serializer.attribute(null, "valore", db.cercaIndiceValore(db.loadLabelValue(Integer.parseInt(idAlg.get(idParam)), Integer.parseInt(mvalore.get(idParam))), Integer
                                .parseInt(idAlg.get(idParam))));
                    }
                    // The order is 1-based: the entry at index 0 is written with Ordine="1".
                    serializer.attribute(null, "Ordine", Integer.toString(idParam + 1));
                    serializer.startTag(null, "acronimi");
                    serializer.startTag(null, "acronimo");
                    serializer.attribute(null, "label", label.get(idParam));
                    serializer.attribute(null, "country", "ita");
                    serializer.endTag(null, "acronimo");
                    serializer.endTag(null, "acronimi");
                    serializer.endTag(null, "parameter");
                }
                idParam++;
            }
            serializer.endTag(null, "parameters");
            serializer.endTag(null, "ctrl");
            serializer.endDocument();
            serializer.flush();
            FileOutputStream fout = new FileOutputStream(path + "/" + nomeFile);
            // getBytes() uses the platform default charset, while the header declares UTF-8.
            fout.write(writer.toString().getBytes());
            fout.close();
            db.close();
            // Files whose names contain "_v_" are saved without showing the success dialog.
            if (!nomeFile.contains("_v_")) {
                ((MainFrameLayout) mContext).dialogSaveCompleteSuccessfully();
            } // end if
            return true;
        } catch (Exception e) {
            // The Context must be a MainFrameLayout; the cast is needed both for the dialog and
            // for the language file.
            Log.e("DEBUG", "Errore durante la scrittura del file xml");
            e.printStackTrace();
            Toast.makeText(mContext, Utils.trovaTesto("msgErrorFileSave", ((MainFrameLayout) mContext).mLanguageFile), Toast.LENGTH_LONG).show();
            db.close();
            return false;
        }
    }
    // FUNZIONE SERIALIZE PER CREARE IL FILE XML DEGLI EVENTI.

    void salvaFileEventiXml(String nomeFile, String path, String nomeCtrl, String ver, String idCtrlUnit, ArrayList<HashMap<String, String>> eventi, String languages) {
        try {
            // Each map must have the keys eventCode, eventDescription and eventGateState.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "ctrl");
            serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.attribute(null, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute(null, "name", nomeCtrl);
            serializer.attribute(null, "ver", ver);
            serializer.attribute(null, "code", idCtrlUnit);
            serializer.attribute(null, "languages", languages);
            serializer.startTag(null, "events");
            // An empty list still writes an empty events element.
            for (int i = 0; i < eventi.size(); i++) {
                serializer.startTag(null, "event");
                serializer.startTag(null, "code");
                serializer.text(eventi.get(i).get("eventCode"));
                serializer.endTag(null, "code");
                serializer.startTag(null, "desc");
                serializer.text(eventi.get(i).get("eventDescription"));
                serializer.endTag(null, "desc");
                serializer.startTag(null, "controlUnitState");
                serializer.text(eventi.get(i).get("eventGateState"));
                serializer.endTag(null, "controlUnitState");
                serializer.endTag(null, "event");
            }
            serializer.endTag(null, "events");
            serializer.endTag(null, "ctrl");
            serializer.endDocument();
            serializer.flush();
            FileOutputStream fout = new FileOutputStream(path + "/" + nomeFile);
            fout.write(writer.toString().getBytes());
            fout.close();
        } catch (Exception e) {
            Log.e("DEBUG", "Errore durante la scrittura del file eventi xml");
            e.printStackTrace();
            Toast.makeText(mContext, Utils.trovaTesto("msgErrorFileSave", ((MainFrameLayout) mContext).mLanguageFile), Toast.LENGTH_LONG).show();
        }
    }

    // Funzione per ricerca indice in un vettore di stringhe
    private int cercaIndice(String[] vettore, String label) {
        // Cerco l'indice all'interno del vettore di stringhe
        int i = 0;
        // If the label is missing, the index returned is vettore.length. A null element throws.
        while (i < vettore.length) {
            if (vettore[i].equals(label)) {
                break;
            } // end if
            i++;
        }
        return i;
    }

    // Somma i valori dei CustomBits elencati nella stringa separata da virgole
    private String stringToBits(String bitsString) {
        // Example: "A, B" with A=1 and B=4 sums to 5. Names that don't match are ignored, and a
        // name listed twice counts twice. A value already summed (digits) is kept.
        if (bitsString.trim().matches("[0-9]+"))
            return bitsString.trim();
        CustomBits[] allBits = CustomBits.values();
        String[] splitted = bitsString.split(",");
        int finalValue = 0;
        for (String part : splitted) {
            for (CustomBits cb : allBits) {
                if (part.trim().equals(cb.toString())) {
                    finalValue += cb.valore;
                }
            }
        }
        return Integer.toString(finalValue);
    }
}
