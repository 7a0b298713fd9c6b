/*
 * Loads help content into WebViews. Names ending in .htm load straight from the app assets. Image
 * names (.gif, .png, .jpeg, .jpg) are wrapped in an HTML page built from the pic_help.htm asset
 * template; the page and the image are written to the first of three base directories that accepts
 * them, and loaded from there by file URL. Other names are loaded unchanged. loadPage sets up a
 * given WebView, while loadPages creates one WebView per entry and appends each to a ScrollLayout
 * in array order.
 */
package cn.com.callador.pocket_health.mobi.session;

import android.content.Context;
import android.webkit.WebView;

import cn.com.callador.pocket_health.mobi.util.AssetReader;
import cn.com.callador.pocket_health.mobi.widget.ScrollLayout;

import java.io.File;
import java.io.FileOutputStream;

public final class HelpLoader
{
    /**
     * Returns the file URL of the written page, the asset image URL if the template cannot be
     * read, or null when every base directory fails.
     */
    private static String buildHelpImageUrl(Context context, String imageName)
    {
        String template = null;
        byte[] templateBytes = AssetReader.readBytes(context, "pic_help.htm");
        
        try
        {
            // If readBytes gives null, this constructor throws; the catch logs it and template
            // stays null, so the asset fallback below is used.
            template = new String(templateBytes, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if (template == null)
        {
            return "file:///android_asset/images/" + imageName;
        }
        
        // Every ${SRC} placeholder in the template becomes the image name.
        String html = template.replace("${SRC}", imageName);
        String filesDirPath = context.getFilesDir().getAbsolutePath();
        String cardId = CheckDataHolder.getInstance().getTitle();
        String sdcardExt = "/sdcard-ext/ph";
        
        // The order sets preference: the app files directory first, then the string from
        // CheckDataHolder's getTitle() used as a path, then the fixed /sdcard-ext/ph.
        String[] basePaths = new String[]{filesDirPath, cardId, sdcardExt};
        
        String url = null;
        
        // write the help page and its image to the first location that accepts them
        for (int i = 0; i < basePaths.length; i++)
        {
            FileOutputStream fos = null;
            try
            {
                // mkdirs results are ignored; if a directory cannot be made, the FileOutputStream
                // below throws and the loop moves on to the next base.
                new File(basePaths[i] + "/help").mkdirs();
                new File(basePaths[i] + "/help/images").mkdirs();
                
                fos = new FileOutputStream(basePaths[i] + "/help/" + imageName + ".htm");
                fos.write(html.getBytes());
                fos.close();
                
                fos = new FileOutputStream(basePaths[i] + "/help/images/" + imageName);
                fos.write(AssetReader.readBytes(context, "images/" + imageName));
                fos.close();
                            
                url = "file://" + basePaths[i] + "/help/" + imageName + ".htm";
                
                // url is set only after both files are written, so a base whose image write fails
                // is skipped even if its htm file was already created.
                break;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (fos != null)
                {
                    try
                    {
                        // Closes a stream left open by an exception; after a normal pass both
                        // streams are already closed, and closing again has no effect.
                        fos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return url;
    }
    
    public static void loadPage(Context context, WebView webView, String page)
    {
        // The suffix checks are case-sensitive, so "A.PNG" matches neither branch and is loaded as
        // given; a null page throws here.
        if (page.endsWith(".htm"))
        {
            page = "file:///android_asset/" + page;
        }
        else if (page.endsWith(".gif") || page.endsWith(".png") || page.endsWith(".jpeg") || page.endsWith(".jpg"))
        {
            // Yields null when no base directory could be written.
            page = buildHelpImageUrl(context, page);
        }
        
        webView.loadUrl(page);
        
        // set transparent background for the help web views
        webView.setBackgroundColor(0);
        
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }
    
    public static void loadPages(Context context, ScrollLayout scrollLayout, String[] pages)
    {
        for (int i = 0; i < pages.length; i++)
        {
            String page = pages[i];
            
            // Same mapping as loadPage; each image entry rewrites its page and image files on
            // every call.
            if (page.endsWith(".htm"))
            {
                page = "file:///android_asset/" + page;
            }
            else if (page.endsWith(".gif") || page.endsWith(".png") || page.endsWith(".jpeg") || page.endsWith(".jpg"))
            {
                page = buildHelpImageUrl(context, page);
            }
            
            // Each entry gets a new WebView, so an empty array adds nothing to the layout.
            WebView webView = new WebView(context);
            webView.loadUrl(page);
            
            // set transparent background for the help web views
            webView.setBackgroundColor(0);
            
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            
            scrollLayout.addView(webView);
        }
    }
}
