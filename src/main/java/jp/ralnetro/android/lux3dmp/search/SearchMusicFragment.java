/*
 * Shows a search dialog with one text field and a button, and reports what is typed to a listener.
 * Every edit of the field passes the whole current text to the listener. The button passes the
 * text once more, then signals completion and dismisses the dialog. The listener must be set
 * before the view is built and typed into, since both handlers call it without a null check. The
 * dialog also dismisses itself whenever it pauses, so it never outlives a trip away from the
 * screen.
 */
package jp.ralnetro.android.lux3dmp.search;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import jp.ralnetro.android.lux3dmp.R;

public class SearchMusicFragment extends DialogFragment{

	final static String LOGCAT = SearchMusicFragment.class.getSimpleName();

	@Override
	public void show(FragmentManager manager, String tag){
		Log.d(LOGCAT,"show OVERRIDE");
		// Any exception thrown while showing is logged and dropped, so the caller never sees it.
		try{
			super.show(manager, tag);
		}catch(Exception e){
			Log.d(LOGCAT,"HACK");
		}
	}
	SearchMusicListener searchMusicListener;
	/**
	 * Callbacks for the owner: the term on every change, and completion once the button is
	 * pressed.
	 */
	interface SearchMusicListener{
		public void setSearchTermChanged(String searchTerm);
		public void setSearchComplete();
	}
	public void setSearchMusicListener(SearchMusicListener searchMusicListener){
		this.searchMusicListener = searchMusicListener;
	}

	public SearchMusicFragment() {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    getDialog().setTitle("Search");
	    View v= inflater.inflate(R.layout.searchlayout, container,false);
		EditText editTxt= (EditText) v.findViewById(R.id.searchEditTerm);
		
		editTxt.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				String searchTerm = s.toString();
				// Fires after each keystroke, so the listener sees every intermediate term, for
				// example a, ab, then abc.
				searchMusicListener.setSearchTermChanged(searchTerm);				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});				
		Button searchButton = (Button) v.findViewById(R.id.doSearch);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click parameter shadows the inflated view, so the field is found again
				// through the dialog.
				EditText editTxt= (EditText) getDialog().findViewById(R.id.searchEditTerm);
				String searchTerm =	editTxt.getText().toString();
				// The term goes out before completion, so the listener already holds the final
				// text when it is told the search is done.
				searchMusicListener.setSearchTermChanged(searchTerm);
				searchMusicListener.setSearchComplete();								
				// This allows dismissal even after the host's state was saved, where a plain
				// dismiss would throw.
				dismissAllowingStateLoss();
				Log.d(LOGCAT,"searchTerm acquired : "+searchTerm);
			}
		});
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOGCAT,"onCreate");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOGCAT,"onResume");		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Closing on pause means a returning activity never finds an old dialog; a new search
		// opens a new one.
		dismissAllowingStateLoss();
		Log.d(LOGCAT,"onPause");		
	}
			
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(LOGCAT,"onSaveInstanceState");
	}
}
