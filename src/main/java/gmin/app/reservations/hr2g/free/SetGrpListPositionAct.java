/*
 * Lets the user reorder servant entries by dragging their buttons, then stores the chosen order as
 * each record's list position. onCreate loads the records into the servants map and the orderedIds
 * array. onStart draws one button per id in array order. A drop runs moveItem, which rewrites
 * orderedIds and redraws. Reset rebuilds the array from ServantDao.lookupOrder, while OK writes
 * each array index back through ServantDao and finishes with RESULT_OK.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.backup.DatabaseHelper;
import app.backup.FooterAnimator;
import app.backup.PersonRecord;
import app.backup.ServantDao;
import app.backup.ThemeUtils;

public class SetGrpListPositionAct extends Activity
{
	Activity activity=this;
	DatabaseHelper db=null;
	
	private FooterAnimator syncer;						// footer animation driver
	/**
	 * Ids in on-screen order; an id's index here is the list position that saveOrder writes for
	 * it.
	 */
	long[] orderedIds;
	
	/**
	 * -1 means no id was passed; onCreate then replaces it with the default servant's _id.
	 */
	private long selectedId=-1;
	/**
	 * Set only by resetOrder, to the slot that lookupOrder gives the selected id.
	 */
	private int initialIndex=-1;
	private int currentIndex=-1;
	
	// services table
	HashMap<Long, ServantEntry> servants=null;
	
	/**
	 * Per-record data read in onCreate and looked up by record id whenever the buttons are drawn.
	 */
	class ServantEntry {
		
		String name;
		int constId;
		int listPosition;
		int available;
		
		public ServantEntry(String name, int constId, int listPosition, int available) {
			this.name=name;	
			this.constId=constId;
			this.listPosition=listPosition;
			this.available=available;
		}
		public int getAvailable(){
			return this.available;
		}
		public int getConstId() {
			return this.constId;
		}
		public String getName() {
			return this.name;
		}
	}
	
	/**
	 * Remembers the slot index it was drawn at, so the drag listener can turn a hovered button
	 * into source and target positions.
	 */
	private class SlotButton extends Button
	{
		private long itemId;
		private int index;
		
		public SlotButton(Context context, long id, int i) {
			super(context);
			this.itemId = id;
			this.index=i;
		}
		public int getIndex() {
			return index;
		}
	}
	
	/**
	 * Overwritten on every loop pass, so after drawing it holds the last button's unconstrained
	 * measured height plus twice the top margin.
	 */
	private int itemHeight=-1;
	
	/**
	 * Rebuilds the whole list from orderedIds, so it must run again after every reorder or screen
	 * size change. Button widths come from the current display width.
	 */
	private void renderItems() {
		
		((LinearLayout)activity.findViewById(R.id.items_list_ll)).removeAllViews();
		
		LinearLayout.LayoutParams headerParams=new LinearLayout.LayoutParams(
				 LinearLayout.LayoutParams.MATCH_PARENT,
				 LinearLayout.LayoutParams.WRAP_CONTENT);
		headerParams.leftMargin=headerParams.rightMargin=
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		headerParams.topMargin=activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV);
		headerParams.bottomMargin=0;
		
		int width=0;
		Display display = ((WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;

		// side button parameters (not used)
		LinearLayout.LayoutParams viewParamsBtn=new LinearLayout.LayoutParams(
				(int)(0.15F*width),LinearLayout.LayoutParams.WRAP_CONTENT);
		viewParamsBtn.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams viewParamsBtnOK=new LinearLayout.LayoutParams(
				(int)(0.15F*width),LinearLayout.LayoutParams.WRAP_CONTENT);
		viewParamsBtnOK.gravity = Gravity.CENTER;
		
		// item button parameters
		LinearLayout.LayoutParams viewParams=new LinearLayout.LayoutParams(
				(int)(0.50F*width),LinearLayout.LayoutParams.WRAP_CONTENT);
		viewParams.gravity = Gravity.CENTER;

		// Every id in orderedIds must have an entry in servants, or the lookups below fail.
		for(int i=0; i<orderedIds.length; i++) {
			
			long id=(long)orderedIds[i];
			int constId=servants.get(id).getConstId();
			String name=servants.get(id).getName();

			if(constId==activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) ;
			else
			if(constId==activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) ;
			else
			if(constId==activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) ;
			
			SlotButton dataBtn=new SlotButton(activity,id,i);
			
			ThemeUtils.applyStyle(activity, dataBtn, R.style.dataForm_labelStyle);
			dataBtn.setSingleLine();
			dataBtn.setEllipsize(TextUtils.TruncateAt.END);
			dataBtn.setText(name);
			dataBtn.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
			
			// An available value of 0 marks the record as inactive, drawn with the inactive
			// selector and gray text. Any other value gets white text and a per-constId selector.
			if(servants.get(id).getAvailable()==0) {
				dataBtn.setBackgroundResource(R.drawable.service_inactive_selector);
				dataBtn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
			} else {
				dataBtn.setTextColor(Color.WHITE);
				dataBtn.setBackgroundResource(ServantDao.getSelectorResId(activity,constId));
			}
			dataBtn.setAlpha(1f);
			// The tag text becomes both the drag clip's label and its single item, so it must be a
			// CharSequence for the casts in onLongClick.
			dataBtn.setTag("TDR_"+id);
			dataBtn.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View view)
	            {
	                ClipData.Item item = new ClipData.Item((CharSequence)view.getTag());
	                ClipData dragData = new ClipData((CharSequence)view.getTag(), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
	                View.DragShadowBuilder dragShadowBuilder = new ItemShadowBuilder(view);
	                view.startDrag(dragData, dragShadowBuilder, null, 0);
	                return false;
	            }
	        });

			// Every button gets its own listener, but all of them share the activity's sourceIndex
			// and targetIndex fields.
			dataBtn.setOnDragListener(new SetGrpListPositionAct.DragListener());
			
			LinearLayout itemHolder=new LinearLayout(activity);
			ImageView btnOk=new ImageView(activity);
			btnOk.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
			
			ImageView btnAdd=new ImageView(activity);
			btnAdd.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
			
			itemHolder.addView((View)dataBtn,viewParams);
			((LinearLayout)activity.findViewById(R.id.items_list_ll)).addView((View)itemHolder,headerParams);

			// measure(0,0) measures with unspecified limits, giving the button's natural height
			// rather than its laid-out height.
			dataBtn.measure(0,0);
			itemHeight=dataBtn.getMeasuredHeight()+2*headerParams.topMargin;
		}
	}
	
	/**
	 * Drag state filled in by DragListener and read by moveItem when a drop happens.
	 */
	CharSequence sourceText, targetText;
	int sourceIndex, targetIndex;
	/**
	 * Removes the id at source and inserts it at target, shifting the ids between them. With
	 * [A,B,C,D], source 1 and target 3, the left shift gives [A,C,D,D], the right shift leaves it
	 * as is, and placing B gives [A,C,D,B]. With source 3 and target 0, the result is [D,A,B,C].
	 */
	private void moveItem(int source, int target) {
			
		// tmp refers to the same array as orderedIds, so both loops shift items in place.
		long[] tmp=orderedIds;
		long move=orderedIds[source];
		
		// A one-item list keeps its order and is not redrawn.
		if(orderedIds.length<2) return;
		
		if(source<orderedIds.length-1) {
			for(int i=source; i<orderedIds.length-1; i++)
				tmp[i]=orderedIds[i+1];
		}
			// move to the designated position
			for(int i=orderedIds.length-1; i>=target; i--) {
				// Stops slot 0 from reading index -1 when the target is 0.
				if(i-1<0) continue;
				tmp[i]=tmp[i-1];
			}
		tmp[target]=move;
		
		orderedIds=tmp;
		
		// redraw UI
		renderItems();
	}
	
	// return to initial configuration
	private void resetOrder() {
		
		// Places each id at the slot that ServantDao.lookupOrder gives for its constId. The map's
		// iteration order does not matter because each id is written straight to its slot.
		for(long id:servants.keySet()) {

			int idx=ServantDao.lookupOrder[servants.get(id).constId];
			
			orderedIds[idx]=id;
			if(id==selectedId) {
				initialIndex=idx;
				currentIndex=idx;
			}

		}
		renderItems();
	}
	
	/**
	 * Writes each id's array index as its list position, one update per record, then closes with
	 * RESULT_OK.
	 */
	private void saveOrder() {
		
		ContentValues cv=new ContentValues();
		
		for(int i=0; i<orderedIds.length; i++) {
			 
			long id=orderedIds[i];
			
			// Clearing on each pass means each update carries only the list-position column.
			cv.clear();
			// list position
			cv.put(activity.getString(R.string.tc_grp_list_position),i);			
			ServantDao.updateServant(id,cv, activity, db);

		}
		
		activity.setResult(activity.RESULT_OK);
		activity.finish();
	}

	protected class DragListener implements View.OnDragListener
	{
		
		@Override
		public boolean onDrag(View v, DragEvent event) {
			
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					// Returning true only for plain-text clips is what keeps this view receiving
					// the rest of the drag's events. Every button gets DRAG_STARTED, and each one
					// resets the shared source index.
					if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
						v.setAlpha(0.7f);
						v.invalidate();
						targetText=null;sourceIndex=-1;
						return true;
					}
					return false;
				case DragEvent.ACTION_DROP:
					ClipData.Item item = event.getClipData().getItemAt(0);
					v.setAlpha(1f);
					v.invalidate();
					// Posting the move lets the buttons be removed and rebuilt after this drag
					// callback returns, rather than while the event is still being delivered to
					// them.
					Handler h=new Handler();
					h.post(new Runnable(){
						@Override
						public void run() {
							moveItem(sourceIndex, targetIndex);
						}});
					return true;
				case DragEvent.ACTION_DRAG_ENTERED:
					v.setAlpha(1f);
					v.invalidate();
					if(v instanceof SlotButton) {
						// The first button entered after the drag starts is taken as the source.
						// Every later entry only moves the target, so the drop moves the first
						// item to the last slot hovered.
						if(sourceIndex==-1) {
							sourceText=((Button)v).getText();
							sourceIndex=((SlotButton)v).getIndex();
						}
						targetText=((Button)v).getText();
						targetIndex=((SlotButton)v).getIndex();
					}
					return true;
				case DragEvent.ACTION_DRAG_LOCATION:
					return true;
				case DragEvent.ACTION_DRAG_ENDED:
					v.setAlpha(1f);
					v.invalidate();
					event.getResult(); 
					return true;
				// Dims a button when the drag leaves it; entering a button restores full opacity.
				case DragEvent.ACTION_DRAG_EXITED:
					v.setAlpha(0.7f);
					v.invalidate();
					return true;
				default:
					break;
			}
			// An unknown action type was received.
			return false;
		}
	};
	
	/**
	 * Draws a plain light-gray block in place of the dragged button.
	 */
	private static class ItemShadowBuilder extends View.DragShadowBuilder {

	    /**
	     * Static, so every builder shares one drawable, which each new builder replaces.
	     */
	    private static Drawable shadow;

	    public ItemShadowBuilder(View v) {
	        super(v);
	        shadow = new ColorDrawable(Color.LTGRAY);
	    }

	    @Override
	    public void onProvideShadowMetrics (Point size, Point touch) {
	        int width, height;

	        // The shadow is half the view's width and height. For a 400x120 button it is 200x60,
	        // held at its center point (100,30).
	        width = getView().getWidth() / 2;
	        height = getView().getHeight() / 2;

	        shadow.setBounds(0, 0, width, height);

	        size.set(width, height);
	        touch.set(width / 2, height / 2);
	    }

	    @Override
	    public void onDrawShadow(Canvas canvas) {
	        shadow.draw(canvas);
	    }
	}
	
	/**
	 * Redrawn because button widths are fractions of the display width, which changes on rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		renderItems();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtils.applyTheme(activity);
		
		// Has to be called before setContentView, since window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);			// no title

		// build layout
		setContentView(R.layout.set_grp_item_position_act);

		// open or create database
		db=new DatabaseHelper(activity);

		// get selected service id
		if(getIntent()!=null)
		if(getIntent().hasExtra("id")) {
			selectedId = getIntent().getLongExtra("id", -1);
		}
		// error -> set default value
		if(selectedId==-1) {
			ContentValues cv=ServantDao.getDefaultServant(activity, db);
			if(cv==null) { finish(); return; }
			if(cv.size()==0) { finish(); return; }
			selectedId=cv.getAsLong("_id");
		}

		// read servant records
		ArrayList<PersonRecord> l=ServantDao.loadServantRecords(activity, db);
		if(l==null) { finish(); return; }
		// An empty list calls finish but does not return, so the arrays below are created empty.
		if(l.size()==0) finish();
		// load from db
		servants=new HashMap<Long, ServantEntry>();
		orderedIds=new long[l.size()];
		String name;
		int constId;
		int available;
		int listPosition;
		for(int i=0; i<l.size(); i++) {
			orderedIds[i]=l.get(i).getPersonId();
			constId=l.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
			available=l.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_available));
			listPosition=l.get(i).getValues().getAsInteger(activity.getString(R.string.tc_grp_list_position));
			// Surname and name are joined with no separator between them.
			name=
					l.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_surname))+
					l.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_name));
			servants.put(l.get(i).getPersonId(), new ServantEntry(name,constId,listPosition,available));
		}
		
		// take care for back button
		activity.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.setResult(activity.RESULT_CANCELED);
				activity.finish();
			}
		});
		
		activity.findViewById(R.id.reset_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetOrder();
			}
		});
		
		activity.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				saveOrder();
			}
		});

		syncer=new FooterAnimator();
		syncer.setupFooterMenu(activity);
	}

	@Override
	protected void onDestroy() {
		if(db!=null) db.close();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Drawing happens here and not in onCreate, so the list is built after the servants map
		// and orderedIds have been filled.
		renderItems();
	}

}
