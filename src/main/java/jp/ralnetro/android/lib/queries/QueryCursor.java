/*
 * Base for content-provider queries against the external and internal variants of a subclass's
 * URI. A subclass supplies the URIs and projection, and may override the selection, its arguments
 * and the sort order. MediaQuery.execute acquires both provider clients, opens one cursor through
 * getMediaCursor, hands it to the subclass's query step, and releases the cursor and clients in a
 * finally block. The clients and cursors live in instance fields, so overlapping executes on one
 * instance would share them.
 */
package jp.ralnetro.android.lib.queries;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

public abstract class QueryCursor
{
   final static String LOGCAT = QueryCursor.class.getSimpleName() ;
   /**
    * Used only in the constructor to reach a Context.
    */
   protected final MusicDatabaseFragment mDB ;
   protected final ContentResolver contentResolver ;
   protected Cursor mediaCursorExternalSD = null ;
   protected Cursor mediaCursorInternalSD = null ;
   /**
    * Set by openDatabase and released by closeDatabase; null before the first openDatabase.
    */
   protected ContentProviderClient internalContentProviderClient ;
   protected ContentProviderClient externalContentProviderClient ;
   /**
    * The last cursor chosen by getMediaCursor; it is not reset between calls.
    */
   Cursor resultCursor = null ;

   public QueryCursor( MusicDatabaseFragment mDB )
   {
      super() ;
      this.mDB = mDB ;
      Context ctx = mDB.getContext() ;
      contentResolver = ctx.getContentResolver() ;
   }

   protected void openDatabase()
   {
      Log.d( LOGCAT, "openDatabase START" + System.currentTimeMillis() ) ;
      internalContentProviderClient = contentResolver.acquireContentProviderClient( getInternalContentProvider() ) ;
      externalContentProviderClient = contentResolver.acquireContentProviderClient( getExternalContentProvider() ) ;
      Log.d( LOGCAT, "openDatabase END" + System.currentTimeMillis() ) ;
   }

   /**
    * Must follow openDatabase, since it releases both clients that openDatabase acquired.
    */
   protected void closeDatabase()
   {
      Log.d( LOGCAT, "closeDatabase START" + System.currentTimeMillis() ) ;
      internalContentProviderClient.release() ;
      externalContentProviderClient.release() ;
      Log.d( LOGCAT, "closeDatabase END" + System.currentTimeMillis() ) ;
   }

   public abstract int getCount() ;

   public abstract Uri getExternalContentProvider() ;

   public abstract Uri getInternalContentProvider() ;

   protected abstract String[] getProjection() ;

   /**
    * The three defaults return null, meaning no filter, no arguments and the provider's own
    * ordering.
    */
   public String getSelection()
   {
      return null ;
   }

   public String[] getSelectionArgs()
   {
      return null ;
   }

   public String getSortOrder()
   {
      return null ;
   }

   /**
    * Queries both URIs and returns the external cursor if it is non-null, otherwise the internal
    * one, which may be null. On RemoteException it prints the trace and returns resultCursor as it
    * stood.
    */
   protected Cursor getMediaCursor()
   {
      try
      {
         mediaCursorExternalSD = externalContentProviderClient.query( getExternalContentProvider(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder() ) ;
         mediaCursorInternalSD = externalContentProviderClient.query( getInternalContentProvider(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder() ) ;
         // prefer the external storage result, fall back to internal storage
         if ( mediaCursorExternalSD != null )
         {
            resultCursor = mediaCursorExternalSD ;
            // The internal cursor is not used then, so it is closed here.
            if ( mediaCursorInternalSD != null )
            {
               mediaCursorInternalSD.close() ;
            }
         }
         else
         {
            resultCursor = mediaCursorInternalSD ;
         }
      }
      catch ( RemoteException e )
      {
         e.printStackTrace() ;
      }
      Log.d( LOGCAT, "Built base merged cursor result." ) ;
      return resultCursor ;
   }

   /**
    * Template for one query: a subclass implements query(Cursor) and calls execute, which fixes
    * the order of the surrounding steps.
    */
   public abstract class MediaQuery<T>
   {
      /**
       * Set by openCursor and read by execute to log the elapsed time.
       */
      long startTime ;

      public MediaQuery()
      {
         Log.d( LOGCAT, "New MediaQuery." ) ;
      }

      /**
       * Fixed order: acquire clients, open the cursor, run the query, close the cursor, then
       * release the clients. The cursor and the clients are let go even when the query throws.
       */
      public final T execute()
      {
         openDatabase() ;
         Cursor cursor = null ;
         T result ;
         try
         {
            cursor = openCursor() ;
            result = query( cursor ) ;
         }
         finally
         {
            if ( cursor != null )
            {
               closeCursor( cursor ) ;
            }
            closeDatabase() ;
         }
         // Measures from openCursor to after the clients are released.
         Log.d( LOGCAT, "Cursor query time(ms) : " + ( System.currentTimeMillis() - startTime ) ) ;
         return result ;
      }

      final Cursor openCursor()
      {
         startTime = System.currentTimeMillis() ;
         Cursor cursor = getMediaCursor() ;
         Log.d( LOGCAT, "Acquired cursor." ) ;
         return cursor ;
      }

      final void closeCursor( Cursor cursor )
      {
         cursor.close() ;
         Log.d( LOGCAT, "Closed cursor." ) ;
      }

      /**
       * The cursor may be null when both provider queries returned null. Implementations should
       * not close it, because execute does that.
       */
      protected abstract T query( Cursor cursor ) ;
   }
}
