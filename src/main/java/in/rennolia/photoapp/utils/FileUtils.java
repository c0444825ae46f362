/*
 * Static file helpers that catch their own exceptions, log the outcome and report it as a boolean
 * instead of throwing. delete removes an existing file, and copy streams bytes from one path to
 * another in fixed-size chunks. createDirectory relies on fileExists, so an existing path counts
 * as success; otherwise it creates the folder along with any missing parents.
 */
package in.rennolia.photoapp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import in.rennolia.photoapp.logging.Logger;

public class FileUtils {
    /**
     * The size of copy's buffer.
     */
    private static int bufferSize = 1024;

    /**
     * Returns true only when the file existed and File.delete succeeded; a missing file returns
     * false with a warning.
     */
    public static boolean delete(String filePath){
        boolean isDeleted = false;
        try
        {
            File f = new File(filePath);
            if(f.exists())
            {
                isDeleted = f.delete();
                if(isDeleted)
                {
                    Logger.AppLogger.info("File "+filePath+" deleted successfully");
                }
                else
                {
                    Logger.AppLogger.warn("Unable to delete "+filePath);
                }
            }
            else
            {
                Logger.AppLogger.warn("File "+filePath+" does not exist. Cannot delete it.");
            }
        }
        catch(Exception ex)
        {
            Logger.AppLogger.error("Unable to delete file "+filePath+" : ",ex);
        }
        return isDeleted;
    }

    /**
     * Copies in chunks of bufferSize bytes until read returns -1, overwriting any file at
     * destPath. It returns true only after every byte was written, and both streams are closed in
     * the finally whether or not the copy failed.
     */
    public static boolean copy(String sourcePath, String destPath)
    {
        boolean isCompleted = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(sourcePath);
            out = new FileOutputStream(destPath);
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            isCompleted = true;
        }
        catch(Exception ex)
        {
            Logger.AppLogger.error("Unable to copy file :",ex);
        }
        finally
        {
            // Each close has its own try, so a failure closing the input still lets the output
            // close.
            if(in!=null)
            {
                try
                {
                    in.close();
                }
                catch(Exception ex)
                {
                    Logger.AppLogger.error("Unable to close input stream for file : "+sourcePath,ex);
                }
            }
            if(out!=null)
            {
                try
                {
                    out.close();
                }
                catch(Exception ex)
                {
                    Logger.AppLogger.error("Unable to close output stream for file : "+destPath,ex);
                }
            }
        }
        return isCompleted;
    }

    /**
     * Any exception while checking is logged and reported as false, the same as a path that does
     * not exist.
     */
    public static boolean fileExists(String path){
        try{
            File f = new File(path);
            if(f.exists())
            {
                return true;
            }
        }catch (Exception ex){
            Logger.AppLogger.error("Unable to Check file exist ", ex);
        }
        return false;
    }

    public static boolean createDirectory(String path){
        boolean isCreated = false;
        try
        {
            // An existing path counts as created even when it is a plain file rather than a
            // directory.
            if(fileExists(path))
            {
                isCreated = true;
                Logger.AppLogger.info(path+" exist");
            }else {
                File folder = new File(path);
                // mkdirs also creates missing parent folders and returns false if the folder could
                // not be made.
                isCreated = folder.mkdirs();
                if (isCreated) {
                    Logger.AppLogger.info("Path " + path + " created");
                } else {
                    Logger.AppLogger.error("Path " + path + " could not be created.");
                }
            }
        }
        catch(Exception ex)
        {
            Logger.AppLogger.error("Unable to create path "+path+" : ",ex);
        }
        return isCreated;
    }
}
