package mypass.utilities;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import mypass.datasource.DBController;

public class Storage {

    /*
     * copy the file at inputPath into the app's private image directory
     * under the name inputFile (overwriting an existing one) and register
     * it in the database.
     * */
    public static boolean storeImage(Context context, String inputPath, String inputFile) {
        // The copy and the database insert run in one try block, so a failed copy is never
        // registered; but a copy that succeeds is kept even if later code fails.
        ContextWrapper cw = new ContextWrapper(context);
        // app-private directory "imgDir"
        File directory = cw.getDir("imgDir", Context.MODE_PRIVATE);
        File targetFile = new File(directory, inputFile);
        File sourceFile = new File(inputPath);

        // A missing source yields false before any file or database entry is created.
        if (!sourceFile.exists()) {
            return false;
        }

        DBController dbController = DBController.getInstance(context);

        // create file input and output of specific path respectively
        try (FileChannel src = new FileInputStream(sourceFile).getChannel();
             FileChannel dst = new FileOutputStream(targetFile).getChannel()) {
            // copy the whole source file
            dst.transferFrom(src, 0, src.size());

            // The record links the given name to the absolute path inside the private directory.
            dbController.insertImage(inputFile, targetFile.getPath());
        } catch (IOException e) {
            // Any read or write error returns false; the destination file may already exist,
            // partly written.
            return false;
        }

        return true;
    }


    /*
     * copy the file at inputPath into the app's private video directory
     * under the name inputFile (overwriting an existing one) and register
     * it in the database.
     * */
    public static boolean storeVideo(Context context, String inputPath, String inputFile) {
        ContextWrapper cw = new ContextWrapper(context);
        // app-private directory "videoDir"
        File directory = cw.getDir("videoDir", Context.MODE_PRIVATE);

        File targetFile = new File(directory, inputFile);
        File sourceFile = new File(inputPath);

        // As with images, nothing is created when the source does not exist.
        if (!sourceFile.exists()) {
            return false;
        }

        DBController dbController = DBController.getInstance(context);

        // create file input and output of specific path respectively
        try (FileChannel src = new FileInputStream(sourceFile).getChannel();
             FileChannel dst = new FileOutputStream(targetFile).getChannel()) {
            // copy the whole source file
            dst.transferFrom(src, 0, src.size());

            // The name stored is the caller's file name, not the source path.
            dbController.insertVideo(inputFile, targetFile.getPath());
        } catch (IOException e) {
            return false;
        }

        return true;
    }
}
