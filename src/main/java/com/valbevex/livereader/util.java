/*
 * Static storage helpers. Page text lives in files in the app's files directory, named from book
 * id and page number. A recent-books list is kept as one delimited string in SharedPreferences.
 * saveBooksList and readBooksList encode and decode that string. addBooksList and removeBooksList
 * each read the whole list, change it and write it back, so moving a book to the front takes a
 * remove followed by an add. resetPaginationState walks the stored list to delete each listed
 * book's state key.
 */
package com.valbevex.livereader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class util {

    static String KEY_AD_VIDEO_ASK = "KEY_AD_VIDEO_ASK";

    static String HOST_DOMAIN = "books-host.example";
    static String KEY_AD_TIME = "KEY_AD_TIME";
    static String KEY_SET_ORIENT = "KEY_SET_ORIENT";
    /**
     * %s takes a book id, e.g. "42" gives "KEY_BOOK_MARK_42".
     */
    static String KEY_BOOK_MARK = "KEY_BOOK_MARK_%s";

    /**
     * A book id and an int page make the file name, e.g. "42" and 3 give "book_42_3.txt".
     */
    static String FILE_SAVE_FORMAT = "book_%s_%d.txt";
    /**
     * Per-book key such as "KEY_BOOK_STATE_42"; resetPaginationState removes these.
     */
    static String KEY_BOOK_STATE = "KEY_BOOK_STATE_%s";

    /**
     * Returns true only when the page file existed and was deleted, and false when it was missing
     * or an exception was caught.
     */
    public static boolean delBookPage(Context ctx, String book_id, int page){
        String filename = String.format(FILE_SAVE_FORMAT, book_id, page);
        boolean ret = false;
        try {
            Log.i("***DELETE","DEL PAGE:"+filename);
            File path = ctx.getFilesDir();
            File file = new File(path, filename);
            ret = file.delete();
        }catch(Exception e) {
            Log.i("***ERROR", "ERROR DELETE FILE");
            e.printStackTrace();
        }
        return ret;
    }

    public static void saveBookPage(Context ctx, String text, String book_id, int page){
        String filename = String.format(FILE_SAVE_FORMAT, book_id, page);

        // FileWriter replaces any earlier file for the same page. Write errors are only logged,
        // and the method returns normally.
        try (FileWriter writer = new FileWriter(new File(ctx.getFilesDir(), filename))) {
            writer.write(text);
        }catch(IOException e) {
            Log.i("***ERROR", "ERROR WRITE FILE");
            e.printStackTrace();
        }
    }
    /**
     * Returns "" when the file is missing or unreadable, else the text as it was saved.
     */
    public static String readBookPage(Context ctx, String book_id, int page) {
        String filename = String.format(FILE_SAVE_FORMAT, book_id, page);
        StringBuilder stringBuilder = new StringBuilder();

        // FileReader and FileWriter both use the platform default charset, so text read here
        // matches what saveBookPage wrote.
        try (BufferedReader in = new BufferedReader(new FileReader(new File(ctx.getFilesDir(), filename)))) {
            int ch;
            // Reads one char at a time and builds the whole page in memory.
            while ((ch=in.read()) != -1){
                stringBuilder.append((char) ch);
            }
        }catch(FileNotFoundException fe){
            Log.i("***ERROR", "NO FILE");
            return "";
        } catch (IOException e) {
            Log.i("***ERROR", "ERROR READ FILE");
            e.printStackTrace();
            return "";
        }

        return stringBuilder.toString();
    }

    // entries are "name,author,book_id" separated by "####"
    static void saveBooksList(SharedPreferences mPreferences, ArrayList<mBook> books){
        // Each book adds one entry, e.g. name "Name", author "Auth", id "7" give
        // "Name,Auth,7####".
        String data = "";
        for(int i=0; i<books.size(); i++){
            mBook book = books.get(i);
            data += book.name + ",";
            data += book.author + ",";
            data += book.book_id + "####";
        }

        Log.i("SAVE LIST", "ARRAY SZ:"+books.size());
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("KEY_BOOKS_LIST", data);
        // commit writes synchronously, so a readBooksList right after, as in addBooksList
        // following removeBooksList, sees the new value.
        editor.commit();
    }

    static ArrayList<mBook> readBooksList(SharedPreferences mPreferences){
        ArrayList<mBook> books = new ArrayList<mBook>();

        // A missing key yields "". Splitting that gives a single empty piece, which the length
        // check below skips.
        String data = mPreferences.getString("KEY_BOOKS_LIST", "");
        String[] ar = data.split("####");
        for(int i=0; i<ar.length; i++){
            String item = ar[i];
            if(item.length() <= 3)
                continue;
            // split drops trailing empty strings, so an entry with an empty id such as "N,A,"
            // gives two parts and matches neither branch.
            String[] ar_item = item.split(",");
            if(ar_item.length == 3){
                mBook book = new mBook();
                book.name = ar_item[0];
                book.author = ar_item[1];
                book.book_id = ar_item[2];
                books.add(book);
            }
            else if(ar_item.length > 3){
                // the name itself contained commas: join all leading parts back
                mBook book = new mBook();
                int total = ar_item.length;
                book.name = "";
                // Everything except the last two parts is rejoined with commas, e.g. "A, B,Auth,7"
                // splits to 4 parts, giving name "A, B", author "Auth" and id "7".
                for(int j=0; j<total-2; j++){
                    if(j != 0)
                        book.name += ",";
                    book.name += ar_item[j];
                }
                book.author = ar_item[total-2];
                book.book_id = ar_item[total-1];
                books.add(book);
            }
        }

        Log.i("READ LIST", "ARRAY SZ:"+books.size());
        return books;
    }

    static void addBooksList(SharedPreferences mPreferences, mBook book){
        Log.i("ADD LIST", "BOOK ID:"+book.book_id);
        ArrayList<mBook> books = readBooksList(mPreferences);
        // Inserts at the front without checking for duplicates, which is why ShowBook calls
        // removeBooksList first.
        books.add(0, book);
        saveBooksList(mPreferences, books);
    }

    static void removeBooksList(SharedPreferences mPreferences, mBook book){
        Log.i("REMOVE LIST", "BOOK ID:"+book.book_id);
        ArrayList<mBook> books = readBooksList(mPreferences);
        // Matches by book_id only and removes just the first match.
        for(int i=0; i<books.size(); i++){
            mBook item = books.get(i);
            if(item.book_id.equals(book.book_id)) {
                Log.i("REMOVE LIST", "REMOVED BOOK ID:" + book.book_id);
                books.remove(i);
                break;
            }
        }
        saveBooksList(mPreferences, books);
    }

    /**
     * Only state keys of books currently in the stored list are removed; all of them go in a
     * single commit.
     */
    static void resetPaginationState(SharedPreferences mPreferences){
        SharedPreferences.Editor editor = mPreferences.edit();

        ArrayList<mBook> books = readBooksList(mPreferences);
        for(int i=0; i<books.size(); i++){
            mBook book = books.get(i);
            editor.remove(String.format(KEY_BOOK_STATE, book.book_id));
        }

        editor.commit();
    }
}
