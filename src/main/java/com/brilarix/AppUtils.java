/*
 * Static helpers for file handling, unit conversion and app resources, with no shared state
 * between them. The file helpers walk directory trees in three ways: sizeOf goes breadth-first
 * with a queue, listRelativePaths goes depth-first with a stack, and copy and deleteRecursive
 * recurse. The remaining helpers draw a drawable resource into a bitmap, apply a stored language
 * choice to a Resources configuration, and convert dp to pixels and levels between the 0-127 and
 * 0-100 ranges.
 */
package com.brilarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

// Class gathering a number of helper methods.
public class AppUtils {
	static void copyStream(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[1024];
	    int bytesRead;
	    // read returns -1 only at end of stream, so each pass writes exactly the count just read,
	    // even a short one; closing both streams is left to the caller.
	    while ((bytesRead = in.read(buffer)) != -1)
	    {
	        out.write(buffer, 0, bytesRead);
	    }
	}

	// Returns the size of a file, or the total size of a directory's contents.
	static long sizeOf(File path) {
		
		// A null or non-existent path counts as zero bytes instead of failing.
		if (path == null) {
        	return 0;
        }
        if (!path.exists()) {
            return 0;
        }
        if (!path.isDirectory()) {
            return path.length();
        }
        
        // Queue of directories still to scan; removing from the front makes the walk
        // breadth-first.
        List<File> nextTargets = new LinkedList<File>();
        nextTargets.add(path);
        
        long result = 0;

        while (!nextTargets.isEmpty()) {
            File target = nextTargets.remove(0);
            if (!target.exists()) {
                continue;
            }

            File[] list = target.listFiles();
            // Unlistable or empty directories add nothing.
            if (list == null || list.length == 0) {
            	continue;
            }

            for (File file : list) {
                // A subdirectory's own File.length value is added as well, and the subdirectory is
                // queued so its contents are counted later.
                result += file.length();
                if (file.isDirectory()) {
                    nextTargets.add(file);
                }
            }
        }
        
        return result;
	}

	// Lists the paths of all files and directories below the given folder,
	// relative to its parent.
    static List<String> listRelativePaths(final File folder) throws IOException
    {
        final Stack<String> childPaths = new Stack<String>();
        final List<String> result = new ArrayList<String>();
        // A readable single file yields just its name; an unreadable one yields an empty list.
        if(folder.isFile()){
            if(folder.canRead()) {
                result.add(folder.getName());
            }
            return result;
        }
        // Every path is rebuilt against the folder's parent, so results start with the folder's
        // name, e.g. folder /a/b holding c.txt gives "b/c.txt".
        final String parentPath = folder.getParent();
        childPaths.push(folder.getName());
        while (!childPaths.empty()) {
            final String relativePath = childPaths.pop();
            final File thisPath = new File(parentPath, relativePath);
            final String[] children = thisPath.list();
            if(children != null) {
                for (String child : children) {
                    final File file = new File(thisPath, child);
                    if (file.isFile()) {
                        // One unreadable file aborts the whole listing with an IOException.
                        if (!file.canRead()) {
                            System.err.println("File " + file.getPath()+ " is unreadable");
                            throw new IOException("Can't read file: "
                                + file.getPath());
                        }
                        result.add(relativePath + File.separator + child);
                    } else if (file.isDirectory()) {
                        result.add(relativePath + File.separator + child);
                        childPaths.push(relativePath + File.separator
                                + file.getName());
                    } else {
                        // Entries that are neither files nor directories also abort the listing.
                        throw new IOException("Unknown entry: "
                            + file.getPath());
                    }
                }
            }
        }
        return result;
    }

	// Copies a file, or a directory recursively.
	public static void copy(File src, File dst) {
		 
		if(src.isDirectory()){
			//if directory not exists, create it
			if(!dst.exists()){
				// Only one level is created; parents exist because the recursion creates each
				// directory before its children.
				dst.mkdir();
			}

			//list all the directory contents
			String files[] = src.list();

			for (int i=0;i<src.listFiles().length;i++) {
				//construct the src and dest file structure
				File srcFile = new File(src,files[i]);
				File destFile = new File(dst,files[i]);
				//recursive copy
				copy(srcFile,destFile);
			}

	    } else {
			OutputStream out;
			InputStream in;
			out = null;
			in = null;
			
			try {
				in = new FileInputStream(src);        
			    out = new FileOutputStream(dst);
			} 
			catch (FileNotFoundException e) {
			    // Failures are printed, not thrown, so the caller cannot tell whether anything was
			    // copied.
			    e.printStackTrace();
			    // Nothing is copied; a source already opened is closed again.
			    try {
			    	if (in != null) in.close();
			    } catch (IOException e1) {
			    	e1.printStackTrace();
			    }
			    return;
			} 

			 // Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			try {
				// The loop stops once read returns 0 or less.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (IOException e) {
				// After a read or write error the partial destination file is kept, and both
				// streams are still closed below.
				e.printStackTrace();
			}
			
			try {
				in.close();
				out.close();			
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
	}

	/**
	 * Maps a 0-127 level to a 0-100 value in steps of 5.
	 */
	static int roundToStep(int audioLevel) {
		// Scales to 0-20, rounds, then multiplies by 5; e.g. 64 gives 64*20/127 = 10.08, plus 0.5
		// is 10.58, cut to 10, result 50.
		return (int)(audioLevel * 20.0F / 127.0F + 0.5) * 5;
	}
	
	// Deletes a file, or a directory with all its contents.
	static void deleteRecursive(File fileOrDirectory) {
		// Children go first because File.delete removes only empty directories; the delete result
		// is ignored.
		if (fileOrDirectory.isDirectory())
		    for (File child : fileOrDirectory.listFiles())
		        deleteRecursive(child);
		
		fileOrDirectory.delete();
	}

	/**
	 * Draws the given drawable resource into a new bitmap.
	 */
	static Bitmap drawableToBitmap (Context context, int drawable) {
	    Drawable figure = ContextCompat.getDrawable(context, drawable);
	    if (android.os.Build.VERSION.SDK_INT < 21) {
	        // Below API 21 the drawable is wrapped and mutated so it no longer shares state with
	        // other users of the same resource.
	        figure = DrawableCompat.wrap(figure).mutate();
	    }

	    // Requires a drawable with positive intrinsic width and height, since the bitmap takes
	    // exactly that size.
	    Bitmap bitmap = Bitmap.createBitmap(figure.getIntrinsicWidth(), figure.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    figure.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    figure.draw(canvas);

	    return bitmap;
	}

	/**
	 * Reads the "language" preference as a numeric string: 0 follows the system locale, 1 sets US
	 * English and any other number sets German; a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	static void applyLanguage(SharedPreferences prefs, Resources resources) {
		int language = Integer.parseInt(prefs.getString("language", "0"));
		Configuration conf = new Configuration(resources.getConfiguration());
		
		if (language == 0) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// From Android N on, the first entry of the system locale list is used.
				conf.setLocale(Resources.getSystem().getConfiguration().getLocales().get(0));
			} else {
				conf.locale = Resources.getSystem().getConfiguration().locale;
			}
		}
		else if (language == 1) {
			conf.locale = Locale.US;
		}
		else {
			conf.locale = Locale.GERMAN;
		}
	    resources.updateConfiguration(conf, resources.getDisplayMetrics());
	}

	/**
	 * Converts dp to pixels.
	 */
	static public int dpToPx(Context ctx, float dp) {	
		float density = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel, e.g. 3dp at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int)(dp * density + 0.5f);
	}

	/**
	 * Maps a 0-100 value to the 0-127 range.
	 */
	static int scaleLevel(int x) {
		// The fraction is cut off, not rounded, e.g. 50 gives 63.
		return (int)(1.27f * x);
	}
}
