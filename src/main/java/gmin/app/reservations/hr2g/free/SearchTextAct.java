/*
 * Shows the text passed in the "tx" extra and highlights case-insensitive occurrences of the typed
 * pattern, which must be at least two characters after trimming. highlightMatches runs on start
 * and after every edit. It rebuilds matchOffsets and matchLines, resets currentMatch and calls
 * moveToMatch, so the view scrolls to the first line containing a match. The arrows then step
 * through matching lines.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.backup.ThemeUtils;

public class SearchTextAct extends Activity {
	Activity activity;
	private String sourceText;
	private boolean found;
	/**
	 * Index into matchLines of the line scrolled to; -1 means no line selected since the last
	 * highlight.
	 */
	private int currentMatch;
	private int unused;
	/**
	 * Character offsets of every match, and indices of the layout lines that contain at least one
	 * match, in ascending order.
	 */
	ArrayList <Integer> matchOffsets;
	ArrayList <Integer> matchLines;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		matchOffsets = new ArrayList <Integer> ();
		matchLines = new ArrayList <Integer> ();
		
		ThemeUtils.applyTheme( activity );  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_text_act);
		found = false;
		unused = 0;
		currentMatch = -1;
		
		((TextView)findViewById(R.id.hdr_label)).setText( (String)activity.getString( R.string.text_search));
    	sourceText = getIntent().getStringExtra( "tx");
    	((TextView)findViewById(R.id.main_text_tv)).setText( sourceText);
    	((TextView)findViewById(R.id.match_cnt_tv)).setText( "0");
		
		((EditText)findViewById(R.id.pattern_etv)).addTextChangedListener(new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {highlightMatches();}
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,	int after) {     }
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,	int count) {     }
	    });

		// Navigation arrows and cancel button
		((ImageView)findViewById(R.id.ico_arrow_up)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { moveToMatch( v.getId() );  } });
		((ImageView)findViewById(R.id.ico_arrow_down)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { moveToMatch( v.getId() );  } });
		
		((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish();  } });
	}  // END onCreate
	
	@Override
	protected void onStart() {
		super.onStart();
		highlightMatches();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy()  {
		super.onDestroy();
	}
	
	private void highlightMatches() {	
        Spannable wordtoSpan = new SpannableString( sourceText );        
        String notConvertedPattern = (((EditText)findViewById(R.id.pattern_etv)).getText().toString().trim());
        int hLightColor = ThemeUtils.getAttrColor(activity, R.attr.textGreenColor);   
        // A pattern shorter than two characters shows the plain text without spans and leaves the
        // lists and count unchanged.
        if (notConvertedPattern.trim().length() < 2) {  
        	((TextView)findViewById(R.id.main_text_tv)).setText( sourceText);
        	return;
        }
        matchOffsets.clear();
        int prevOffset = 0;
        int cnt = 0;
        // Searching resumes at offset + 1, so overlapping matches count: pattern "aa" in "aaa"
        // yields offsets 0 and 1.
        while (prevOffset < sourceText.length()) { 
        	int offset = sourceText.toLowerCase().indexOf( notConvertedPattern.toLowerCase(), prevOffset );   
        	if (offset >= 0) {
        		matchOffsets.add( cnt, new Integer(offset));
        		// Lowercasing keeps string lengths here, so the span covers exactly the trimmed
        		// pattern's length from the match offset.
        		wordtoSpan.setSpan( new ForegroundColorSpan(hLightColor), offset, offset + (notConvertedPattern.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);            
        		prevOffset = offset + 1;
        		cnt++;
        	}
        	else prevOffset = sourceText.length();
        }
        ((TextView)findViewById(R.id.main_text_tv)).setText(wordtoSpan);
        
        Layout layout = ((TextView)findViewById(R.id.main_text_tv)).getLayout();
        String text = ((TextView)findViewById(R.id.main_text_tv)).getText().toString();
        int lineEnd, line = 0, matchLineNr = 0;
        matchLines.clear();
        prevOffset = 0;  
        // Each visual line's text is searched on its own, so only a match lying wholly within one
        // line marks that line.
        while (line < ((TextView)findViewById(R.id.main_text_tv)).getLineCount()) {
            lineEnd = layout.getLineEnd( line);
            int offset = (text.substring( prevOffset, lineEnd)).toLowerCase().indexOf( notConvertedPattern.toLowerCase(), 0 );     
        	if (offset >= 0) {
        		matchLines.add( matchLineNr, new Integer(line));
        		matchLineNr++;
        	}
            prevOffset = lineEnd;
            line++;
        }
        
        currentMatch = -1;
        // The count shown is of matching lines, not matches: two hits on one line display as 1.
        if (matchOffsets != null) ((TextView)findViewById(R.id.match_cnt_tv)).setText( matchLines.size()+ "");
        moveToMatch( R.id.ico_arrow_down);
	}
	
	/**
	 * The first call after a highlight selects index 0 whatever the direction; later calls step up
	 * or down and stop at the first and last matching line. The view then scrolls to the top of
	 * that line.
	 */
	private void moveToMatch( int direction ) {
	if (matchLines == null) return;
	if (matchLines.size() == 0) return;
	if (currentMatch== -1) currentMatch= 0;
	else {
		if (direction == R.id.ico_arrow_up) { if (currentMatch > 0) currentMatch--; }
		else if (direction == R.id.ico_arrow_down)  	{ if (currentMatch < matchLines.size()-1) currentMatch++; }
	}
	if (currentMatch== -1) return;
    Layout selectedLine = ((TextView)findViewById(R.id.main_text_tv)).getLayout(); 
    int scrollY = selectedLine.getLineTop( matchLines.get( currentMatch));
	((ScrollView)findViewById(R.id.center_layout)).scrollTo( 0, scrollY);
	}
	
	
}
