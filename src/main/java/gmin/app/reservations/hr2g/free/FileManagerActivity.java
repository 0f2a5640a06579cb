/*
 * Lists the writable folders and files of one directory as tappable rows and hands a chosen path
 * back to the caller as an activity result. onCreate sets the row layout params and wires the OK,
 * Cancel and add-folder buttons, then calls loadDirectory. loadDirectory rebuilds every row and
 * records currentPath. Folder taps, the ".." and default-folder rows, the file menu callback,
 * folder creation and configuration changes all go back through loadDirectory. Each row keeps its
 * full path in its content description and reads it back on tap, and pathView's content
 * description holds the shown directory, which OK returns.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import config.ConfigHolder;
import app.backup.FileMenuDialog;
import app.backup.ThemeUtils;
import app.backup.NameEditDialog;

public class FileManagerActivity  extends Activity {

    Activity activity=FileManagerActivity.this;

    /**
     * Value of the "md" intent extra that turns on picking: file rows are limited to names ending
     * with the "sf" extra, tapping one returns its path, and the add-folder button stays hidden.
     */
    public static int SELECT_MODE = 2;
    /**
     * Shows the path relative to rootPath; its content description holds the full path that OK and
     * file picking return.
     */
    private TextView pathView;

    //root - тек.папка отображаемая пост.пользователю
    private List<String> entryNames = null; //отобраз.имена ф/к списка
    private List<String> entryPaths = null; //полные пути ф/к списка
    /**
     * Prefix stripped from the displayed path, and the start directory when the intent gives no
     * path or one of 2 characters or fewer.
     */
    private String rootPath = "/mnt";
    /**
     * Directory last passed to loadDirectory; it is the parent for new folders and is reloaded
     * after file menu actions and configuration changes.
     */
    private String currentPath = "/mnt";

    /**
     * Sorts by full path ignoring case, so entries of one directory sort by name, e.g. "/mnt/A"
     * before "/mnt/b"; folders and files are not grouped apart.
     */
    public static class AbsolutePathComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2)
        {
            return f1.getAbsolutePath().compareToIgnoreCase(f2.getAbsolutePath());
        }
    }



    public int MODE_BROWSE=1;
    public int MODE_PICK=2;

    private LinearLayout rowContainer=null;

    /**
     * Margins and gravity of these params are set in onCreate, which must run before the first
     * loadDirectory uses them.
     */
    private final LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams subRowParams=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams iconParams=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams separatorParams=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private int iconPadding=0;
    /**
     * Clears and rebuilds the whole list for dirPath: optional default-folder, separator and ".."
     * rows first, then the sorted directory entries.
     */
    private void loadDirectory(final String dirPath) {
        this.currentPath = dirPath;
        int dWidth = getWindowManager().getDefaultDisplay().getWidth() - 2; // отсечь по правому краю

        // Every occurrence of rootPath is removed, e.g. rootPath "/mnt" and dirPath
        // "/mnt/sdcard/x" give "/sdcard/x", while dirPath "/mnt" gives "" and is shown as "/".
        String dispPath="" + dirPath.replace(this.rootPath, ""); // имя относительного пути для дисплея
        if(dispPath.equals("")) dispPath = "/";
        entryNames = new ArrayList<String>();
        entryPaths = new ArrayList<String>();

        File f = new File(dirPath);
        File[] files = null;

        pathView.setText(dispPath);
        pathView.setContentDescription(f.getPath()); // полный путь
        // Old rows are dropped. The header rows below are added unless dirPath is rootPath itself,
        // but they are still added when rootPath equals the external storage root.
        rowContainer.removeAllViews();

        //строка и ссылка на папку по умолчанию getString(R.string.app_defaultFilesDirName)
        if(!dirPath.equals(this.rootPath) || dirPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
            //ссылка на папку по умолчанию
            LinearLayout rowD = new LinearLayout(getApplicationContext());
            TextView dummyD	= new TextView(getApplicationContext());

            // The default folder sits under the external storage root, or under the first
            // app-specific external files dir when ConfigHolder disallows external storage.
            String fpath=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+getString(R.string.app_defaultFilesDirName);
            if(!new ConfigHolder().canUseExternalStorage(getApplicationContext())) {
                File efPath[]=ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
                fpath=efPath[0].getAbsolutePath()+File.separator+getString(R.string.app_defaultFilesDirName);
            }

            File fd=new File(fpath);
            // Creates the folder so its row opens something; a failure is ignored, and
            // loadDirectory then shows only header rows for it.
            if(!fd.isDirectory()) {
                try { fd.mkdirs(); } catch (Exception ex) {}
            }
            rowD.setContentDescription(fpath);
            addRow(rowD,dummyD, getString(R.string.text_Default),dWidth , R.drawable.ic_folder);
            // Set after addRow so the orange colour replaces the white one addRow applies.
            dummyD.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textOrangeColor));
            rowD.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadDirectory(((LinearLayout)v).getContentDescription().toString());
                }
            });
            //разделительная строка от список ф/к
            TextView separator2	= new TextView(getApplicationContext());
            separator2.setBackgroundColor(Color.parseColor("#88AFAFAF"));
            separator2.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.form_Hseparator_line));
            rowContainer.addView(separator2, this.separatorParams);

            //строка и ссылка "заднего хода" если не корневая папка
            if(!dirPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                LinearLayout row	= new LinearLayout(getApplicationContext());
                TextView dummy		= new TextView(getApplicationContext());
                // The parent path is read back when the row is tapped; at the file system root the
                // row points to the root itself.
                row.setContentDescription(f.getParent()!=null ? f.getParent() : f.getPath());
                addRow(row,dummy, "..",dWidth,  R.drawable.ic_folder);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadDirectory(((LinearLayout) v).getContentDescription().toString());
                    }
                });
            }
        }

        // A missing directory, or one whose listing returns null, keeps just the header rows built
        // above.
        if(!f.exists()) return;
        files = f.listFiles();
        if(files==null) return;
        Arrays.sort(files, new AbsolutePathComparator());

        //далее формировать список папок и файлов в строках:
        for(int i=0; i < files.length; i++) {
            final File file = files[i];
            if(file==null) continue;
            // A folder that is not writable also fails canWrite in the next branch, so it gets no
            // row at all.
            if(file.isDirectory() && file.canWrite()) { // папка д.быть доступна для записи
                LinearLayout row	= new LinearLayout(getApplicationContext());
                TextView dummy		= new TextView(getApplicationContext());
                row.setContentDescription(file.getPath());
                // A folder named "osmdroid" gets the map label appended with colons removed; other
                // names show as is.
                String nm=file.getName()!=null && file.getName().equals("osmdroid") ? file.getName()+" ( "+getString(R.string.text_theMapC).replace(":","")+" )" : file.getName();
                addRow(row,dummy,nm ,dWidth,   R.drawable.ic_folder);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadDirectory(v.getContentDescription().toString());
                    }
                });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The menu callback reloads the list only when arg1 is 1 and currentPath
                        // is longer than 2 characters.
                        FileMenuDialog.show(activity, file, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if(msg.arg1==1 && currentPath!=null && currentPath.length()>2)
                                    loadDirectory(currentPath);
                                return false;
                            }
                        });
                        return true;
                    }
                });
            }else if (file.canWrite() &&
                         (   !getIntent().hasExtra("md") || !getIntent().hasExtra("sf") ||
                                 getIntent().getIntExtra("md",-1)!=SELECT_MODE ||
                                 file.getName().endsWith(getIntent().getStringExtra("sf"))
                        )
                    )
            { //файл видимый в списке
                //создать строку на файл
                LinearLayout row	= new LinearLayout(getApplicationContext());
                // This branch takes writable files when the activity is not picking (either extra
                // missing or "md" not SELECT_MODE) or when the name ends with "sf"; e.g. with "sf"
                // ".db" in pick mode "a.db" is shown and "a.txt" is skipped.
                TextView dummy		= new TextView(getApplicationContext());
                row.setContentDescription(file.getPath());
                addRow(row,dummy,file.getName(),dWidth  ,R.drawable.ic_file);

                //long-нажатие строки
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        FileMenuDialog.show(activity, file, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if(msg.arg1==1 && currentPath!=null && currentPath.length()>2)
                                    loadDirectory(currentPath);
                                return false;
                            }
                        });
                        return true;
                    }
                });

                //нажатие на строку файла; выбор файла только в режиме SELECT_MODE
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //do nothing
                    }
                });
                // In pick mode this listener replaces the no-op one above, so only suffix-matching
                // files finish the activity.
                if (getIntent().hasExtra("md") &&
                        getIntent().hasExtra("sf") &&
                        (   getIntent().getIntExtra("md", -1) == SELECT_MODE &&
                                file.getName().endsWith(getIntent().getStringExtra("sf"))
                        )
                ) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            Intent i = new Intent();
                            // The result is the shown directory's full path joined with the file
                            // name, under the key held in app_cfg_param_bcp_path.
                            i.putExtra(getResources().getString(R.string.app_cfg_param_bcp_path),
                                    pathView.getContentDescription().toString() + File.separator + file.getName()
                                    );
                            setResult(Activity.RESULT_OK, i);
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds one row from an icon and a name view and appends it to rowContainer; callers attach
     * the path and click listeners.
     */
    private void addRow(LinearLayout rowLayout, TextView nameView, String name, int dWidth, int icon) {
        ImageView imageView=new ImageView(getApplicationContext());
        imageView.setImageResource(icon);
        imageView.setPadding(0, iconPadding, 0, iconPadding);
        rowLayout.setBackgroundResource(R.drawable.td_row_selector);
        nameView.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                            getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                            getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                            getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
               );

        ThemeUtils.setTextViewAppearance(activity, nameView, R.style.fc_fileName_style);
        // White is the default text colour; callers may override it after the call, as the
        // default-folder row does.
        nameView.setTextColor(ThemeUtils.getThemeColor(this, R.attr.textWhiteColor));
        // Each name view is at least as wide as the display, so the row background spans the
        // screen.
        nameView.setMinWidth(getWindowManager().getDefaultDisplay().getWidth());

        nameView.setText(name);
        rowLayout.addView(imageView, iconParams);
        rowLayout.addView(nameView, iconParams);
        rowContainer.addView(rowLayout, rowParams);
    }

    /**
     * OK returns the directory currently shown; any other button id returns RESULT_CANCELED. Both
     * cases finish the activity, and the returned false is ignored by the listeners.
     */
    public boolean onButtonClicked(View clickedButton) {
        if(clickedButton.getId() == R.id.ok_btn) {
            Intent i = new Intent();
            i.putExtra(getResources().getString(R.string.app_cfg_param_bcp_path), pathView.getContentDescription().toString() );
            setResult(Activity.RESULT_OK, i);
        } else {
            Intent i = new Intent();
            setResult(Activity.RESULT_CANCELED, i);
        }
        finish();
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       // Rebuilds the rows so widths read from the display match the new orientation.
       loadDirectory(this.currentPath);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before the layout is inflated so the views pick up the theme.
        ThemeUtils.applyUiTheme(this);

        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fm_layout);

        pathView = (TextView)findViewById(R.id.fm_path);
        rowContainer = (LinearLayout)findViewById(R.id.data_rows);

        //параметры для linearLayout.addView(view, params) в loadDirectory()
        rowParams.setMargins(0, 0, 0, 0);
        // These params are shared by every row loadDirectory adds, so they are set once here
        // before the first load.
        rowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        subRowParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, 0, 0);
        subRowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        this.iconParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 3, 0, 0, 0);
        this.iconParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        this.iconParams.width=ViewGroup.LayoutParams.WRAP_CONTENT;
        this.iconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        this.separatorParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

        // OK and Cancel share onButtonClicked, which tells them apart by view id.
        findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                onButtonClicked(clickedView);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                onButtonClicked(clickedView);
            }
        });

        //начальный путь из intent
        if(this.getIntent().hasExtra(getResources().getString(R.string.app_cfg_param_bcp_path)))
             currentPath = this.getIntent().getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));

        // кнопка "добавить папку" (не в режиме SELECT_MODE)
        if( new ConfigHolder().canUseExternalStorage(getApplicationContext()) &&
                getIntent().getIntExtra("md", -1) != SELECT_MODE )
        {
            // Shown only when ConfigHolder allows external storage and the activity is not
            // picking.
            findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.add_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(currentPath!=null && !currentPath.isEmpty()) {
                        String msg=getString(R.string.text_Create) + " ?";
                        // The dialog is prefilled with the default folder name; its callback gets
                        // the button id in arg1 and the entered name in obj.
                        NameEditDialog.showNameEditDialog(activity,view ,msg,getString(R.string.app_defaultFilesDirName),new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Anything other than OK with a non-empty string is ignored.
                                if(msg.arg1!=R.id.ok_btn) return false;
                                if(!(msg.obj instanceof String)) return false;
                                if(((String)msg.obj).isEmpty()) return false;
                                File nf=new File(currentPath+File.separator+((String)msg.obj).trim());
                                // mkdir creates one level inside currentPath; a failure is ignored
                                // and the reload simply shows no new folder.
                                try {nf.mkdir();} catch (Exception ex) { }
                                loadDirectory(currentPath);
                                return false;
                            }
                        }
                        );

                    }
                }
            });
        }

        // Starts in the intent-supplied path if it is longer than 2 characters, otherwise in
        // rootPath; e.g. "/" or a missing extra opens "/mnt".
        this.loadDirectory((currentPath!=null && currentPath.length()>2)? currentPath : rootPath);
    }
}
