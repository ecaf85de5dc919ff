/* Part of the phone stand-in (a device; see README): runs the app under Robolectric, driven from standard input. */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the phone's contacts provider (ContactsContract, authority com.android.contacts): the
 * address book of stubs/phone/contacts.txt, one contact a line as name,number, held in tables named as
 * the last path segment of the queried Uri ("contacts", "phones") with ContactsContract's column names.
 */
public class AddressBook extends ContentProvider {
    private SQLiteDatabase book;

    @Override
    public boolean onCreate() {
        book = SQLiteDatabase.create(null);
        book.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        book.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT)");
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/phone/contacts.txt"), StandardCharsets.UTF_8)) {
                String[] entry = line.split(",", 2);
                if (line.startsWith("#") || entry.length < 2) {
                    continue;
                }
                ContentValues contact = new ContentValues();
                contact.put("display_name", entry[0].trim());
                ContentValues phone = new ContentValues(contact);
                phone.put("contact_id", book.insert("contacts", null, contact));
                phone.put("data1", entry[1].trim());
                book.insert("phones", null, phone);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return book.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the address book is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the address book is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the address book is read-only");
    }
}
