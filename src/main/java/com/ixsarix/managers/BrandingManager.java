package com.ixsarix.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.BitmapUtils;
import com.ixsarix.utils.CommonPhoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies the bundled branding drawables into app-private files and loads them back from there. The
 * "WS_BRANDING_FILE" marker records that the copy was made, and only its existence is checked.
 */
public class BrandingManager
{

    /**
     * Maps image types 1 to 4 to stored file names. Any other type returns null without touching
     * storage. Also returns null when the file is missing or cannot be decoded.
     */
    public static Drawable getBrandingDrawable(Context context, int nImageType)
    {
        String szImageName = "";
        
        switch(nImageType)
        {
            case 1:
                szImageName = "banner_white_bg";
                break;
            case 2:
                szImageName = "banner_black_bg";
                break;
            case 3:
                szImageName = "splash_bottom_left";
                break;
            case 4:
                szImageName = "enter_pin_bottom";
                break;
        }
                
        if(szImageName.length() == 0)
            return null;


        return loadDrawable(context, szImageName);

    }

    /**
     * Reads only from the app's files directory. A missing or undecodable file gives a null bitmap
     * and so a null drawable. Above SDK 3 the drawable is built with the context's resources;
     * otherwise the resource-less BitmapDrawable constructor is used.
     */
    private static Drawable loadDrawable(Context context, final String szImageName)
    {
        final Bitmap bmp = BitmapFactory.decodeFile(context.getFileStreamPath(szImageName).getAbsolutePath());
        Drawable imageDrawable = null;
       if(CommonPhoneUtils.getSdkVersion(context) > 3) {
            if(bmp != null) {
                imageDrawable = BitmapUtils.createDrawable(context.getResources(), bmp);
            }
       } else {
           if (bmp != null) {
               imageDrawable = new BitmapDrawable(bmp);
           }
       }
       return imageDrawable;
    }


    /**
     * nViews and nBrandingTypes are parallel: nViews[i] receives the image for nBrandingTypes[i],
     * so nViews must be at least as long. Nothing is applied until the marker file exists. An
     * unknown type skips only that entry, but the first image that fails to load ends the loop and
     * leaves the later views unchanged.
     */
    public static void applyBrandingImages(Activity activity, final int nViews[], final int nBrandingTypes[])
    {           

        final Context context = activity.getApplicationContext();
        if(brandingFilesExist(context) == false)
            return;

        for(int i = 0; i < nBrandingTypes.length; i++)
        {
            String szImageName = "";
            
            switch(nBrandingTypes[i])
            {
                case 1:
                    szImageName = "banner_white_bg";
                    break;
                case 2:
                    szImageName = "banner_black_bg";
                    break;
                case 3:
                    szImageName = "splash_bottom_left";
                    break;
                case 4:
                    szImageName = "enter_pin_bottom";
                    break;
            }
            
            if(szImageName.length() == 0)
                continue;

            if(Tracer.isLoggable("BrandManager", Log.DEBUG)) {
                Tracer.d("BrandManager", "Image name = " + szImageName);
            }

            // The id must name an ImageView in this activity's layout, because the result is cast
            // and used directly.
            final ImageView view = (ImageView) activity.findViewById(nViews[i]);
            Drawable imageDrawable = loadDrawable(context, szImageName);
            if (null == imageDrawable) {
                return;
            }
            view.setImageDrawable(imageDrawable);

            
            
        }
    }
    
    /**
     * Re-encodes the resource as PNG, whatever its source format, and overwrites any file of the
     * same name. PNG is lossless, so the quality value 100 has no effect. IOException from opening
     * or writing reaches the caller.
     */
    private static void saveImageResource(Context context, final String szFileName, final int nResID) throws IOException
    {
        final Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), nResID);
        final ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);


        if(Tracer.isLoggable("BrandManager", Log.DEBUG))
            Tracer.d("BrandManager", "At saving state, width = "+bmp.getWidth()+" height = "+bmp.getHeight());
        
        
        FileOutputStream fos = null;
        try
        {
            fos = context.openFileOutput(szFileName, Context.MODE_PRIVATE);
            fos.write(bitmapStream.toByteArray());
        }
        finally
        {
            if(fos != null)
                fos.close();
        }
    }

    
    
    /**
     * Checks the marker only, not the four image files.
     */
    public static boolean brandingFilesExist(Context context)
    {
        Tracer.d("BrandManager", "Checking if branding images exist or not");
        
        final File brandingFiles = context.getFileStreamPath("WS_BRANDING_FILE");
        if(brandingFiles.exists() == true)
        {
            Tracer.d("BrandManager", "Branding file has already existed");
            return true;
        }
        
        Tracer.d("BrandManager", "Branding file does not exist");
        
        return false;
    }
    
    /**
     * The marker's content is just its own name. Any IOException is logged and swallowed, so
     * callers get no failure signal.
     */
    public static void saveBrandingFiles(Context context)
    {
        FileOutputStream fos = null;
        
        try
        {
            fos = context.openFileOutput("WS_BRANDING_FILE", Context.MODE_PRIVATE);
            fos.write("WS_BRANDING_FILE".getBytes());
            Tracer.d("BrandManager", "Branding file file saved");

            saveImageResource(context, "banner_white_bg", ResourceIds.DrawableRes.app_banner);
            saveImageResource(context, "banner_black_bg", ResourceIds.DrawableRes.app_banner_on_dark);
            saveImageResource(context, "splash_bottom_left", ResourceIds.DrawableRes.splash_branding);
            saveImageResource(context, "enter_pin_bottom", ResourceIds.DrawableRes.ws_enter_pin_bottom);
            
            
            Tracer.d("BrandManager", "All branding files are saved !");
        }
        catch (IOException e)
        {
            Tracer.d("BrandManager", "Fail to save branding files", e);
            //fail to save branding files !
        }
        finally
        {
            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    //do nothing
                }
            }
            
        }
    }

    /**
     * Matching is by substring, so any other file in the files directory whose name contains
     * ".png" or one of these names is deleted as well.
     */
    public static void deleteBrandingFiles(Context context)
    {
        final File[] fileList = context.getFilesDir().listFiles();
        for(File aFile : fileList)
        {
            final String fileName = aFile.getName();
            if(fileName.contains("splash_bottom_left")
                    || fileName.contains("enter_pin_bottom")
                    || fileName.contains("banner_white_bg")
                    || fileName.contains("banner_black_bg")
                    || fileName.contains(".png")
                    || fileName.contains("WS_BRANDING_FILE"))
            {
                aFile.delete();
            }
        }
    }
}
