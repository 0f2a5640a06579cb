/*
 * A Button that carries three public int indices, for row, column and type, set by its constructor
 * for click handlers to read.
 */
package app.backup;

import android.content.Context;
import android.widget.Button;

public class IndexedButton extends Button {

    public int rowIndex;
    public int columnIndex;
    public int typeIndex;

    public   IndexedButton(Context c, int r, int col, int type){
        super(c);
        rowIndex = r;
        columnIndex = col;
        typeIndex = type;
    }

}
