/*
 * Abstract ContentProvider base holding a private ThreadLocal Boolean, so each thread sees its own
 * applyingBatch value.
 */
package lk.buddhism.dharmadeshana;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
extends ContentProvider
{
    private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();
}
