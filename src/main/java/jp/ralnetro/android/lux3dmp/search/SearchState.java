/*
 * Connects the search dialog to a caller that polls for results. openSearch adds a fresh dialog
 * wired back to this object and clears the returned flag. The dialog's callbacks store the term
 * and set the flags. The caller then checks isSearchInputFieldReturned or isInputFieldChanged and
 * reads the term with getSearchTerm, which clears the changed flag.
 */
package jp.ralnetro.android.lux3dmp.search;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public class SearchState implements SearchMusicFragment.SearchMusicListener{

	static final String LOGCAT = SearchState.class.getSimpleName();

	final FragmentActivity fragmentActivity;
	/**
	 * Starts empty, so the first non-empty term counts as a change.
	 */
	String searchTerm="";
	boolean isInputFieldChanged;
	boolean isSearchInputFieldReturned;
	SearchMusicFragment searchMusicFragment;
	final String SEARCH_FRAGMENT_TAG = "searchMusicFragmentTag";

	public SearchState(
			final FragmentActivity fragmentActivity) {
		this.fragmentActivity = fragmentActivity;
	}	
	

	public void openSearch() {
		Log.d(LOGCAT, "openSearch");
		searchMusicFragment = new SearchMusicFragment();	
		searchMusicFragment.setSearchMusicListener(this);	
		
		FragmentManager fragmentManager 
		= fragmentActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction 
		= fragmentManager.beginTransaction();
		
		fragmentTransaction.disallowAddToBackStack();
		searchMusicFragment = new SearchMusicFragment();
		searchMusicFragment.setRetainInstance(false);
		searchMusicFragment.setSearchMusicListener(this);
		// Added by tag with no container, so the dialog fragment shows as its own window rather
		// than inside a layout. disallowAddToBackStack above keeps Back from reversing the
		// transaction.
		fragmentTransaction.add(searchMusicFragment, SEARCH_FRAGMENT_TAG);
		fragmentTransaction.commit();
		isSearchInputFieldReturned = false;
	}
	public boolean isSearchInputFieldReturned(){
		Log.d(LOGCAT, "isSearchInputFieldReturned :" +isSearchInputFieldReturned);
		return isSearchInputFieldReturned;		
	}
	@Override
	public void setSearchTermChanged(String searchTerm) {
		Log.d(LOGCAT, "inputFieldChange searchTerm "+this.searchTerm+" -> "+ searchTerm);
		// The flag reflects only the latest call. Typing abc sets it true, but the button then
		// resends abc and clears it, so a poller must catch the change between calls.
		if(!this.searchTerm.equals(searchTerm)){
			this.searchTerm = searchTerm;
			this.isInputFieldChanged = true;
		}
		else{
			this.isInputFieldChanged = false;
		}
	}
	public boolean isInputFieldChanged(){
		return isInputFieldChanged;
	}

	@Override
	public void setSearchComplete() {
		isSearchInputFieldReturned = true;
	}
	public String getSearchTerm() {
		Log.d(LOGCAT, "getSearchTerm : "+searchTerm);
		// Reading the term consumes the change, so isInputFieldChanged stays false until a
		// different term arrives.
		isInputFieldChanged = false;
		return searchTerm;
	}
}
