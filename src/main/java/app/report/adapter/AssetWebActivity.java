package app.report.adapter;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AssetWebActivity extends Activity {

    /**
     * Reads in 1024-byte chunks until read returns -1. Only len bytes are written because the last
     * chunk is usually partial; for example, a 2500-byte asset gives writes of 1024, 1024 and 452.
     */
    private void copyStream(InputStream stream, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while((len = stream.read(buf))!=-1) {
            out.write(buf, 0, len);
        }
    }

    public void setupWebView(WebView webView, String fileasset){
        File webFile = null;
        // This path matches the one the copy methods write to, so both calls must get the same
        // relative name.
        String path = getFilesDir() + File.separator + fileasset;
        webFile = new File(path);
        webView.getSettings().setJavaScriptEnabled(true);

        // Zoom
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl("file://" + path);
    }

    public void copyAssetToFiles(String assetname) {
        AssetManager assets = getAssets();
        InputStream input = null;
        OutputStream output = null;
        try {
            input = assets.open(assetname);
            File outputFile = new File(getFilesDir() + File.separator + assetname);
            // FileOutputStream truncates an existing file, so a repeated copy replaces the earlier
            // one.
            output = new FileOutputStream(outputFile);
            copyStream(input, output);

            Log.i(getClass().getSimpleName(), "copy finish");
        }catch(FileNotFoundException e){
            Log.e(getClass().getSimpleName(), "file not found", e);
        }catch(IOException e){
            Log.e(getClass().getSimpleName(), "io error", e);
        }finally{
            // Each stream is closed on its own and close errors are ignored, so a failure closing
            // input still lets output close.
            if(input != null)
                try {
                    input.close();
                }catch(IOException e){
                }
            if(output != null)
                try{
                    output.close();
                }catch(IOException e){
                }
        }
    }


    public void copyAssetFileToFiles(String folder, String filename) {
        AssetManager assets = getAssets();
        InputStream input = null;
        OutputStream output = null;
        try {
            input = assets.open(folder + File.separator + filename);

            File parentFile = new File(getFilesDir() + File.separator + folder);
            // mkdirs creates any missing nested folders; without them, opening the output stream
            // would throw FileNotFoundException.
            if(!parentFile.exists())
                parentFile.mkdirs();

            output = new FileOutputStream(new File(parentFile,filename));
            copyStream(input, output);

            Log.i(getClass().getSimpleName(), "copy finish");
        }catch(FileNotFoundException e){
            Log.e(getClass().getSimpleName(), "file not found", e);
        }catch(IOException e){
            Log.e(getClass().getSimpleName(), "io error", e);
        }finally{
            if(input != null)
                try {
                    input.close();
                }catch(IOException e){
                }
            if(output != null)
                try{
                    output.close();
                }catch(IOException e){
                }
        }
    }
}
