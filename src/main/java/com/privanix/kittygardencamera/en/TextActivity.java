/*
 * Lets the user type a text, set its ARGB color with four seek bars and choose a font from a list
 * in which each row previews the current text in that font and color. The four components live in
 * mRed, mGreen, mBlue and mAlpha. They are read from preferences on create and written back on
 * destroy, so the next launch starts from the last color. Text edits and bar moves both push state
 * into TextPreviewAdapter, whose setters call notifyDataSetChanged so every row redraws. Tapping a
 * font row ends the activity with RESULT_OK and an Intent carrying the text, the font name and the
 * four components under the keys below.
 */
package com.privanix.kittygardencamera.en;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.privanix.helper.FontUtils;
import com.privanix.helper.PreferenceUtils;

import java.util.List;

public class TextActivity extends Activity {
	
	/**
	 * Bundle key values
	 */
	public static final String TEXT="text";
	public static final String FONT_NAME="font_name";
	public static final String COLOR_RED="red_color";
	public static final String COLOR_GREEN="green";
	public static final String COLOR_BLUE="blue";
	public static final String COLOR_ALPHA="alpha";
	
	/**
	 * Each holds its seek bar's progress, and Color.argb builds the color from them as 0..255
	 * values, so the bars' range has to stay inside that.
	 */
	int mRed, mGreen, mBlue, mAlpha;
	EditText mPreview;
	TextPreviewAdapter mAdapter;
	
	private TextWatcher mWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {	
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit, including one that clears the field, so all font rows always
			// show exactly what is typed; an empty field draws empty rows.
			mAdapter.setPreviewText(s.toString());
		}
	};
	
	/**
	 * One listener serves all four bars, and progressChanged tells them apart by view id; start
	 * and stop of a drag only re-apply the value the bar already has.
	 */
	private OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
        	progressChanged(seekBar, seekBar.getProgress());
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
        	progressChanged(seekBar, seekBar.getProgress());		
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
        	progressChanged(seekBar, progress);
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_create_text_bitmap);
		
		// Load ads
		  AdView adView = (AdView) findViewById(R.id.adView);
		  AdRequest adRequest = new AdRequest.Builder()
	        .build();

	      adView.loadAd(adRequest);
		
		
		// Must exist before the bars' setProgress calls below, since a progress change runs
		// changePreviewColor, which calls into the adapter.
		mAdapter = new TextPreviewAdapter(getApplicationContext());
		mRed = PreferenceUtils.getLastRedColor(this);
		mGreen = PreferenceUtils.getLastGreenColor(this);
		mBlue = PreferenceUtils.getLastBlueColor(this);
		mAlpha = PreferenceUtils.getLastAlphaColor(this);
		
		// Looked up before the bars get their progress, because changePreviewColor sets this
		// field's text color.
		mPreview = (EditText) findViewById(R.id.previewView);
		mPreview.addTextChangedListener(mWatcher);
		
		
		// The listener is attached before setProgress, so restoring a saved value also colors the
		// preview and the rows.
		SeekBar redBar = (SeekBar) findViewById(R.id.redBar);
		redBar.setOnSeekBarChangeListener(mSeekListener);
		redBar.setProgress(mRed);
		SeekBar greenBar = (SeekBar) findViewById(R.id.greenBar);
		greenBar.setOnSeekBarChangeListener(mSeekListener);
		greenBar.setProgress(mGreen);
		SeekBar blueBar = (SeekBar) findViewById(R.id.blueBar);
		blueBar.setOnSeekBarChangeListener(mSeekListener);
		blueBar.setProgress(mBlue);
		SeekBar alphaBar = (SeekBar) findViewById(R.id.alphaBar);
		alphaBar.setOnSeekBarChangeListener(mSeekListener);
		alphaBar.setProgress(mAlpha);
		
		
		ListView fontList = (ListView) findViewById(R.id.fontList);
		FontUtils utils = FontUtils.getInstance(this);
		// setData has to come before setAdapter: getCount reads mFonts.size() and would throw on a
		// null list.
		mAdapter.setData(utils.getAllTypefaces());
		fontList.setAdapter(mAdapter);
		fontList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// set result and finish 
				Intent intent = new Intent();
				intent.putExtra(TEXT, mPreview.getText().toString());
				// The row's item is a Typeface, so FontUtils maps it back to a name that the
				// caller can use to rebuild the font.
				intent.putExtra(FONT_NAME, FontUtils.getInstance(TextActivity.this).getFontName((Typeface) mAdapter.getItem(position)));
				intent.putExtra(COLOR_RED, mRed);
				intent.putExtra(COLOR_GREEN, mGreen);
				intent.putExtra(COLOR_BLUE, mBlue);
				intent.putExtra(COLOR_ALPHA, mAlpha);
				setResult(Activity.RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
			}
		});
		
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Whatever each bar last reported is stored here, so the next onCreate puts the bars back
		// at these positions.
		PreferenceUtils.setLastAlphaColor(this, mAlpha);
		PreferenceUtils.setLastRedColor(this, mRed);
		PreferenceUtils.setLastGreenColor(this, mGreen);
		PreferenceUtils.setLastBlueColor(this, mBlue);
		
		overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
	}


	/**
	 * Routes a bar's value to its component by view id; an unknown id changes nothing but still
	 * refreshes the color. Example: alpha 128 with red 255, green 0 and blue 0 gives 0x80FF0000, a
	 * half-transparent red.
	 */
	private void progressChanged(SeekBar bar, int progress) {
		switch(bar.getId()) {
		case R.id.redBar: {
			mRed = progress;
			break;
		}
		case R.id.greenBar: {
			mGreen = progress;
			break;
		}
		case R.id.blueBar: {
			mBlue = progress;
			break;
		}
		case R.id.alphaBar: {
			mAlpha = progress;
			break;
		}
		}
		
		changePreviewColor();
		
	}
	
	/**
	 * Keeps the edit field and every font row in the same color; the adapter builds its own int
	 * from the same four components.
	 */
	private void changePreviewColor() {
		mPreview.setTextColor(Color.argb(mAlpha, mRed, mGreen, mBlue));
		mAdapter.setTextColor(mRed, mGreen, mBlue, mAlpha);
	}
	
	/**
	 * Adapter with one row per Typeface in mFonts. The items are the Typeface objects themselves,
	 * which the click handler casts back, and each row is a TextView showing mText in that font
	 * and mColor.
	 */
	public class TextPreviewAdapter extends BaseAdapter{

		
		private Context mContext;
		private List<Typeface> mFonts;
		/**
		 * Starts empty, so rows show no text until the user types; the message_text string set on
		 * new views is replaced at once in getView.
		 */
		String mText = "";
		int mColor;
		
		public TextPreviewAdapter(Context context) {
			super();
			mContext = context;
			// Black until the first color change arrives through setTextColor.
			mColor = Color.BLACK;
		}
		
		public void setTextColor(int r, int g, int b, int a) {
			mColor = Color.argb(a, r, g, b);
			notifyDataSetChanged();
		}
		
		public void setPreviewText(String text) {
			mText = text;
			notifyDataSetChanged();
		}
		
		public void setData(List<Typeface> fonts) {
			mFonts = fonts;	
		}
		
		@Override
		public int getCount() {
			return mFonts.size();
		}
		

		@Override
		public Object getItem(int position) {
			return mFonts.get(position);
		}
		

		@Override
		public long getItemId(int position) {
			// The list position doubles as the id, since rows have no other key.
			return position;
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new TextView is built and styled only when no recycled view is given. Font, color
			// and text are then set on every call, so a reused row never keeps another row's font.
			if (convertView == null) {
				TextView view = new TextView(mContext);
				view.setText(mContext.getResources().getString(R.string.message_text));
				view.setGravity(Gravity.CENTER);
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
				convertView = view;
			}
			
			TextView text = (TextView) convertView;
			text.setTypeface(mFonts.get(position));
			text.setTextColor(mColor);
			text.setText(mText);

			return convertView;
		}

	}

}
