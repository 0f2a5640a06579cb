/*
 * Packs files into a zip backup and unpacks archives read from a content Uri. createBackup writes
 * a timestamp file named info.dat, then stores each source and that file through the recursive
 * addToZip, and deletes the timestamp file afterwards. unzipFromUri streams the entries to a
 * destination directory and rejects any entry whose canonical path leaves it. In info-only mode,
 * it extracts just info.dat so the backup's timestamp can be read without unpacking the rest.
 */
package app.backup;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Mode values for unzipFromUri. 1 extracts only info.dat, and 2 creates directory entries as
     * directories; these are plain static fields, so they can be reassigned.
     */
    public static int MODE_INFO_ONLY = 1;
    public static int MODE_NO_DIRS = 2;

    /**
     * Adds a file as one entry named parentPath + "/" + its name, or its bare name when parentPath
     * is null or empty. For a directory, it recurses into the children with the directory's
     * relative name as their prefix. A directory "data" holding "a.txt", added with an empty
     * prefix, yields the entry "data/a.txt". Directories themselves get no entry, so an empty
     * directory adds nothing.
     */
    public static void addToZip(ZipOutputStream zos, File file, String parentPath)
    {
        try {
            if( file == null || !file.exists() ) return;

            String relativeName = file.getName();

            if( parentPath != null && !parentPath.isEmpty() )
                relativeName = parentPath + "/" + file.getName();

            if( !file.isDirectory() ){

                // Copies in 1 KB chunks until read returns 0 or less, and closes each entry before
                // the next one is started.
                byte[] buffer = new byte[1024];
                int len;

                FileInputStream fis = new FileInputStream(file);
                zos.putNextEntry( new ZipEntry( relativeName ) );
                while( ( len = fis.read(buffer) ) > 0 )
                    zos.write(buffer,0,len);

                zos.closeEntry();
                fis.close();
            }
            else
            {
                File[] children = file.listFiles();
                for (File currentFile : children) {
                    addToZip( zos, currentFile, relativeName );
                }
            }
        } catch (IOException e) {
            // IOExceptions are only logged, so the caller continues with the remaining files and
            // the archive may lack this one.
            Log.e("", e.getMessage());
        }
    }


    /*
     return true as soon as info.dat readable
    */
    public static boolean unzipFromUri( Context context, Uri zipFileUri, String dirUnzipDestTo, int mode ){
        // Extracts entries from the zip at zipFileUri into dirUnzipDestTo. Returns false when any
        // exception occurs, including a rejected path, and true after all entries are read. In
        // MODE_INFO_ONLY, it returns true once info.dat has been written and read back; an archive
        // without info.dat runs to the end and also returns true.
        byte[] buff = new byte[16384];
        try {
            File dirDestFiles = new File( dirUnzipDestTo );
            if( !dirDestFiles.exists() ) dirDestFiles.mkdirs();

            // The destination's canonical path, ending in a separator, is the prefix every
            // extracted path must start with. The trailing separator stops "/d" from also matching
            // "/dx".
            String destPrefix = new File( dirUnzipDestTo + File.separator ).getCanonicalPath();
            if( !destPrefix.endsWith( File.separator ) ) destPrefix += File.separator;

            InputStream iStream;
            iStream = context.getContentResolver().openInputStream( zipFileUri );

            ZipInputStream zipInputStream = new ZipInputStream( iStream );

            ZipEntry zipEntry = zipInputStream.getNextEntry();

            String entryName = "";
            while ( zipEntry != null ) {
                // In MODE_NO_DIRS, directory entries are created with mkdir after the same
                // containment check that file entries get.
                if( mode == MODE_NO_DIRS && zipEntry.isDirectory() ){
                    File f1 = new File( dirUnzipDestTo + File.separator + zipEntry.getName() );
                    if( !( f1.getCanonicalPath() + File.separator ).startsWith( destPrefix ) )
                        throw new IOException( "Zip entry outside destination directory: " + zipEntry.getName() );
                    f1.mkdir();
                }else {
                    entryName = zipEntry.getName();
                    // Info-only mode skips every entry except info.dat without writing anything;
                    // the continue moves to the next entry without reaching the read-back check.
                    if( mode == MODE_INFO_ONLY ){
                        if( !entryName.equals( "info.dat" )){
                            zipEntry = zipInputStream.getNextEntry();
                            continue;
                        }
                    }
                    String fileName = new File(dirUnzipDestTo + File.separator + entryName).getCanonicalPath();
                    // An entry such as "../e" unpacked into "/d" resolves to "/e", which lacks the
                    // "/d/" prefix, so extraction stops and the method returns false.
                    if( !fileName.startsWith( destPrefix ) )
                        throw new IOException( "Zip entry outside destination directory: " + entryName );
                    // The canonical path is split at its last '/' so that missing parent
                    // directories can be created before the file is opened.
                    entryName = fileName.substring( fileName.lastIndexOf("/") + 1 );
                    String absDirPathPart = fileName.substring( 0, fileName.lastIndexOf("/") );
                    new File( absDirPathPart ).mkdirs();
                    File fEntryPart = new File( absDirPathPart, entryName );
                    fEntryPart.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream( fEntryPart );
                    int byteCount;
                    while ( ( byteCount = zipInputStream.read ( buff ) ) > 0 ){
                        fileOutputStream.write( buff, 0, byteCount );
                    }
                    fileOutputStream.close ( );
                }
                zipEntry = zipInputStream.getNextEntry();
                // Reads info.dat line by line to confirm it can be read; a read failure is
                // ignored, and the method still returns true.
                if( mode == MODE_INFO_ONLY ){
                    if( entryName.equals( "info.dat" )){ // return as soon as info.dat file is readable
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(new File(dirUnzipDestTo + File.separator + entryName)));
                            while (br.readLine() != null) {}
                            br.close();
                        }catch (IOException ex){}
                        return true;
                    }
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes info.dat with a timestamp, zips the sources plus info.dat uncompressed into
     * dirTarget/targetName, then deletes info.dat. On failure the partial archive is deleted.
     */
    public static void createBackup( String dirTarget, String targetName, String[] sources ){
        // targetFile stays null until the archive path is set, so a failure while writing info.dat
        // deletes no archive.
        File targetFile = null;
        try {
            Date date = new Date();
            String info = "";
            // The loop runs once and writes a single line of year, month, day, then hour and
            // minute, such as "YYYYMMDD-HHMM".
            for( int i = 0; i < 1; i++ ){
                info += String.format("%tY%tm%td-%tH%tM", date, date, date, date, date ) + "\n";
            }
            FileOutputStream infoStream = new FileOutputStream( new File(dirTarget + File.separator + "info.dat") );
            infoStream.write(info.getBytes());
            infoStream.flush();
            infoStream.close();

            targetFile = new File(dirTarget + File.separator + targetName );
            FileOutputStream fileStream = new FileOutputStream( targetFile );
            ZipOutputStream zipStream = new ZipOutputStream(fileStream);
            // Level 0 makes the deflater store the data without compressing it.
            zipStream.setLevel(0); // do not compress

            String path = "";

            // Sources are names relative to dirTarget and are added with an empty prefix, so each
            // lands at the archive root under its own name.
            for( String s : sources ) addToZip( zipStream, new File(dirTarget + File.separator + s ), path );

            File f = new File(dirTarget + File.separator + "info.dat");
            // info.dat is added after all sources and then deleted, so it exists only inside the
            // archive.
            addToZip( zipStream, f, "" );
            f.delete();

            zipStream.flush();
            zipStream.close();
            fileStream.flush();
            fileStream.close();

        }catch (Exception e) {
            Log.e("", e.getMessage());
            // On any exception, the partial archive is removed so that no truncated backup is left
            // behind.
            if( targetFile != null ) targetFile.delete();
        }
    }//createBackup

}
