/*
 * Static helpers shared across the app: splitting SQL scripts, copying and reading streams,
 * opening zip archives, looking up text by key in key=value language files, making lists of
 * Constant.SIZE_LIST blank strings, and reading the screen size.
 */
package v2.app.v2apptool;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

class Utils
{
    /**
     * Splits on each ';' outside double quotes and keeps the quotes, so `a "x;y"; b` gives `a
     * "x;y"` and `b`; single quotes are not tracked, and a blank segment as in "a; ;b" is added as
     * "".
     */
    static List<String> splitSqlScript(String script)
    {
        List<String> statements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inLiteral = false;
        char[] content = script.toCharArray();
        char cTemp;
        for (int i = 0; i < script.length(); i++)
        {
            if (content[i] == '"')
            {
                inLiteral = !inLiteral;
            }
            if (content[i] == ';' && !inLiteral)
            {
                if (sb.length() > 0)
                {
                    statements.add(sb.toString().trim());
                    sb = new StringBuilder();
                }
            }
            else
            {
                cTemp = content[i];
                sb.append(cTemp);
            }
        }
        if (sb.length() > 0)
        {
            statements.add(sb.toString().trim());
        }
        return statements;
    }

    /**
     * Stops once read returns 0 or less, then flushes and closes outs but leaves in open.
     */
    static void writeExtractedFileToDisk(InputStream in, OutputStream outs) throws IOException
    {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0)
            {
            outs.write(buffer, 0, length);
        }
        outs.flush();
        outs.close();
    }

    /**
     * Positions the stream on the archive's first entry; null when the archive has none.
     */
    static ZipInputStream getFileFromZip(InputStream zipfileName) throws IOException
    {
        ZipInputStream zis = new ZipInputStream(zipfileName);
        return zis.getNextEntry() == null ? null : zis;
    }

    /**
     * \A matches only the start of input, so next returns the whole stream; an empty stream makes
     * it throw NoSuchElementException.
     */
    static String convertStreamToString(InputStream is)
    {
        @SuppressWarnings("resource")
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.next();
    }

    /**
     * Returns the text after the first '=' on the first line whose key matches, so "title=A=B"
     * gives "A=B"; any exception, such as a missing file, is logged and "" is returned.
     */
    public static String trovaTesto(String chiave, File fileLanguage)
    {
        boolean trovato = false;
        FileReader f;
        String ogniStringa;
        String testo = "";
        int posizione;
        try
        {
            f = new FileReader(fileLanguage);
            BufferedReader b = new BufferedReader(f);
            while((ogniStringa = b.readLine()) != null)
            {
                posizione = ogniStringa.indexOf("=");
                if (posizione > 0)
                {
                    String chiaveFileLng = ogniStringa.substring(0,posizione);
                    if(chiaveFileLng.equals(chiave))
                    {
                        testo = ogniStringa.substring(posizione + 1, ogniStringa.length());
                        trovato = true;
                        break;
                    }
                }
            }
            b.close();
            f.close();
            // A key ending in "0" falls back to key "0" and any other key to "1", e.g. "lbl10"
            // tries "0"; since those keys map to themselves, the recursion stops and a file
            // lacking both gives "".
            if (trovato != true)
            {
                // Chiave non trovata: si ripiega sulla chiave "0" o "1"
                String lastChar = "0";
                if (!chiave.substring(chiave.length()-1).equals("0"))
                    lastChar = "1";
                String ext = fileLanguage.getName().substring(fileLanguage.getName().length() - 3);
                if (ext.equals("lng") && !chiave.equals(lastChar)) {
                    return trovaTesto(lastChar, fileLanguage);
                }
            }
        }
        catch(Exception e)
        {
            Log.e("DEBUG", "Errore nella funzione trovaTesto");
            e.printStackTrace();
        }
        return(testo);
    }

    static String[] inizializzaVettore()
    {
        String[] vettore = new String[Constant.SIZE_LIST];
        for(int i = 0; i < vettore.length; i++)
            vettore[i] = "";
        return(vettore);
    }

    static ArrayList<String> inizializzaLista()
    {
        ArrayList<String> lista = new ArrayList<>();
        for(int i = 0; i < Constant.SIZE_LIST; i++)
            lista.add(i, "");
        return(lista);
    }

    /**
     * The cleared list is not returned; callers must keep the new prefilled list.
     */
    static ArrayList<String> resettaLista(ArrayList<String> list)
    {
        int size = list.size();
        if(size > 0)
            list.subList(0, size).clear();
        return(inizializzaLista());
    }

    static ArrayList<HashMap<String, String>> resettaListaHashMap(ArrayList<HashMap<String, String>> list)
    {
        int size = list.size();
        if(size > 0)
            list.subList(0, size).clear();
        return(list);
    }

    static int getScreenWidth()
    {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    static int getScreenHeight()
    {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
