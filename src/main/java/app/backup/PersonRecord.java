/*
 * Pairs a person id with that person's ContentValues column map, both set in the constructor and
 * read through getters only.
 */
package app.backup;

import android.content.ContentValues;

public class PersonRecord {
    private long personId;
    private ContentValues values;

    public PersonRecord(long personId, ContentValues  values) {
        this.personId = personId;
        this.values = values;
    }

    public long getPersonId() {
        return personId;
    }

    public ContentValues getValues() {
        return values;
    }
}
