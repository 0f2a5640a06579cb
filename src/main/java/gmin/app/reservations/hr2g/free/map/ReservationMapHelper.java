/*
 * Builds osmdroid map overlays that plot customers, or one day's active reservations, as scaled
 * marker icons, and formats distances and coordinates for display. Each plot method appends a
 * color-filter tile overlay and then an icon overlay to the MapView, and fills a caller-owned map
 * from overlay index to database id. The tap listener reads that map to open the matching footer.
 * When asked to fit, each plot method posts a camera move through the given Handler, centering on
 * one point or zooming to a padded box around all points.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppointmentDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.backup.DatabaseHelper;
import app.backup.PersonRecord;
import app.backup.ThemeUtils;
import app.backup.CustomerDb;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import mapping.ColorFilterOverlay;

public class ReservationMapHelper
{
//.................................................................................................
  public static void plotItemsOnMap(final Activity a, final DatabaseHelper db, Handler h, final MapView mapView,
                  final DefaultResourceProxyImpl resourceProxyImpl, final HashMap<Integer,Long> map,
                  float noteScaleLevel, boolean zoomToFit)
{
  long startMillis= System.currentTimeMillis();

  final ArrayList<OverlayItem> uwiStoreItemsList =new ArrayList<OverlayItem>();
  uwiStoreItemsList.clear();

  final String PREF_FILE= a.getPackageName();
  SharedPreferences prefs = a.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
  // Id of the customer to highlight; defaults to -1 when the preference was never written.
  final Long closestItem=prefs.getLong(a.getString(R.string.appShPref_map_closestItem_dbId), -1 );

  //optional modifiers
  ColorFilterOverlay cfo =
    new ColorFilterOverlay(mapView.getTileProvider(), a );
  // Defaults to color mode 1 when no preference is stored.
  int mMapColorFilterID=prefs.getInt(a.getString(R.string.appShPref_mapColorModeID),1);
  cfo.setColorMode(1,
      mMapColorFilterID, mapView.getZoomLevel() );
  mapView.getOverlays().add(cfo);

  // The map is shared with the tap listener below, so it is emptied first and then rebuilt in
  // lockstep with the item list; key i must name the record behind overlay item i.
  map.clear();

  ArrayList<PersonRecord> customerRecords= CustomerDb.loadCustomerRecordsWithLocation(a, db);

  // Bounds start at the opposite extremes so the first plotted point sets both min and max; they
  // are in microdegrees (E6 integers).
  int minLat= Integer.MAX_VALUE;
  int minLong= Integer.MAX_VALUE;

  int maxLat= Integer.MIN_VALUE;
  int maxLong= Integer.MIN_VALUE;
  int index=0;

  for( int i=0; i<customerRecords.size(); ++i)
  {
    double customerLatitude =
      customerRecords.get(i).getValues().getAsDouble(a.getString(R.string.tc_user_loc_lat) );
    double customerLongitude =
      customerRecords.get(i).getValues().getAsDouble(a.getString(R.string.tc_user_loc_lng) );

    // A latitude and longitude of -1 together mark a customer with no saved location, so no marker
    // is made.
    if( customerLatitude==-1 && customerLongitude==-1 ) {continue;}

    long custId=customerRecords.get(i).getPersonId();
    int imageId=R.drawable.map_ic_marker3_r;
    // Long unboxes to a numeric compare, so the highlighted customer gets the pink marker.
    if( closestItem==custId)
      imageId=R.drawable.map_ic_marker3_pink;

    GeoPoint cGP = new GeoPoint( customerLatitude, customerLongitude );

    int sd;
    int sr;

    // Width is 70% of the chosen dimension and height is the full value: a 40 px dimension gives a
    // 28 x 40 px marker. Level 1 picks the small size, 2 the medium, and any other value the large
    // one.
    if(noteScaleLevel==1)
    {
      sd=(int)(0.7 *(float) a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size));
      sr=a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
    }
    else if(noteScaleLevel==2)
    {
      sd=(int)(0.7 * (float) a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m));
      sr=a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
    }
    else
    {
      sd=(int)(0.7 * (float) a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l));
      sr=a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
    }

    Bitmap bitmap= ThemeUtils.getBitmap(a, imageId);
    Bitmap smallMarker= Bitmap.createScaledBitmap( bitmap, sd, sr, true );
    BitmapDrawable icDrawable= new BitmapDrawable(a.getResources(), smallMarker);

    OverlayItem item= new OverlayItem("a", "n", cGP);
    item.setMarker( icDrawable );

    // Items and map entries are added with the same running index, not i, because skipped records
    // would otherwise leave gaps.
    uwiStoreItemsList.add(index, item);
    map.put(index, customerRecords.get(i).getPersonId() );
    ++index;

    if(cGP.getLatitudeE6()<minLat)
      minLat=cGP.getLatitudeE6();
    if(cGP.getLatitudeE6()>maxLat)
      maxLat=cGP.getLatitudeE6();

    if(cGP.getLongitudeE6()<minLong)
      minLong=cGP.getLongitudeE6();
    if(cGP.getLongitudeE6()>maxLong)
      maxLong=cGP.getLongitudeE6();
  }

  final int fminLat=minLat;
  final int fmaxLat=maxLat;
  final int fmaxLong=maxLong;
  final int fminLong=minLong;

  ItemizedIconOverlay<OverlayItem> itemOverlay;
  ItemizedIconOverlay.OnItemGestureListener<OverlayItem> listener=
      new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
  {
    // Long presses are consumed without action.
    public boolean onItemLongPress(int index, OverlayItem item) { return true; }

    public boolean onItemSingleTapUp(int index, OverlayItem item)
    {
      // The brightness dialog is hidden on any marker tap before the footer opens.
      View dialog = a.findViewById(R.id.brightness_dlg);
      dialog.setVisibility( View.GONE );

      if( map==null) return true;
      // Guards against an index with no map entry, for instance if the map was cleared or refilled
      // after this overlay was built.
      if(index>= map.size()) return true;

      CustomerDb.showCustomerFooter(map.get(index), a, db);
      return true;
    }
  };


  itemOverlay = new ItemizedIconOverlay<OverlayItem>(uwiStoreItemsList, listener,
      resourceProxyImpl);
  mapView.getOverlays().add(itemOverlay);

  if(map.size()>0 && zoomToFit)
  {
    Runnable r;
    // With one point min and max are equal, so the camera just pans to it instead of zooming to a
    // zero-size box.
    if(map.size()==1)
    {
      r=new Runnable()
      {
       public void run()
       {
        GeoPoint a= new GeoPoint( fmaxLat, fmaxLong );
        mapView.getController().animateTo(a);
       }
      };
    }
    else
    {
      // Each side is padded by an eighth of the span: latitudes 50,000,000 to 50,800,000 E6 give a
      // margin of 100,000, so the box runs from 49,900,000 to 50,900,000.
      int latDistance = fmaxLat-fminLat;
      int latrange = (int)(latDistance/8.f);
      int mlatMAX=fmaxLat+latrange;
      int mlatMIN=fminLat-latrange;

      int logDistance = fmaxLong-fminLong;
      int mlONrange = (int)(logDistance/8.f);
      final int flongMAX=fmaxLong;
      final int mmlatMAX=mlatMAX;
      final int mmmlongMAX=flongMAX+mlONrange;
      final int mmmlatMIN=mlatMIN;
      final int mmmlongMIN=fminLong-mlONrange;


      r = new Runnable() {
         public void run() {
            // BoundingBoxE6 takes north, east, south, west in that order.
            final BoundingBoxE6 bBox = new BoundingBoxE6(mmlatMAX,
                mmmlongMAX, mmmlatMIN, mmmlongMIN);
            mapView.zoomToBoundingBox(bBox, false);
         }
      };
    }

    // Posted rather than run now so the camera move happens on the handler's thread after this
    // method returns.
    h.post(r);
   }
}

//.................................................................................................
  public static void plotDayItemsOnMap(final Activity a, final DatabaseHelper db, Handler h,
            final MapView mapView, final  DefaultResourceProxyImpl resourceProxyImpl,
            final HashMap<Integer,Long> reservationsMap,
            long nDate,
            float noteScaleLevel, boolean zoomToFit )
{
  long startMillis= System.currentTimeMillis();

  Calendar cal= Calendar.getInstance();
  long millis = cal.getTimeInMillis();
  int year = cal.get(Calendar.YEAR);
  int month = cal.get(Calendar.MONTH);
  int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

  int hour24hours= cal.get(Calendar.HOUR_OF_DAY);
  int minutes= cal.get(Calendar.MINUTE);

  cal.set( Calendar.SECOND, 1 );
  cal.set( Calendar.MINUTE, 0);
  cal.set( Calendar.HOUR_OF_DAY, 0);
  long start = cal.getTimeInMillis();

  cal.set( Calendar.SECOND, 1 );
  cal.set( Calendar.MINUTE, 59);
  cal.set( Calendar.HOUR_OF_DAY, 23);
  long end = cal.getTimeInMillis();

  cal.set(Calendar.SECOND, 1);
  cal.set(Calendar.MINUTE, 0);

  // Only the year, month and day of nDate are used below to pick the day to plot.
  cal.setTimeInMillis(nDate);

  year = cal.get(Calendar.YEAR);
  month = cal.get(Calendar.MONTH);
  dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

  final int fDayOfMonth=dayOfMonth;
  final int fMonth=month;
  final int fYear=year;

  // The add button is shown through the handler, independent of whether any reservation is
  // plotted.
  h.post(new Runnable()
  {
   @Override
   public void run()
   {
    AppointmentDb.showAddButton(a);
   }
  });

  final ArrayList<OverlayItem> uwiStoreItemsList =new ArrayList<OverlayItem>();
  uwiStoreItemsList.clear();

  final String PREF_FILE= a.getPackageName();
  SharedPreferences prefs = a.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

  //optional modifiers
  ColorFilterOverlay cfo =
    new ColorFilterOverlay(mapView.getTileProvider(), a );
    int mMapColorFilterID=prefs.getInt(a.getString(R.string.appShPref_mapColorModeID),1);
  cfo.setColorMode(1,
      mMapColorFilterID, mapView.getZoomLevel() );
  mapView.getOverlays().add(cfo);

  // Same index-to-id contract as the customer map: key i is the reservation id of overlay item i.
  reservationsMap.clear();
  ArrayList<PersonRecord> appointmentsRecords=
     AppointmentDb.getAppointmentsForDay( year, month, dayOfMonth, a , db);

  int minLat= Integer.MAX_VALUE;
  int minLong= Integer.MAX_VALUE;

  int maxLat= Integer.MIN_VALUE;
  int maxLong= Integer.MIN_VALUE;

  int index=0;

  for( int i=0; i<appointmentsRecords.size(); ++i)
  {
    // Only reservations whose state equals APPOINTMENT_STATE_OK are plotted; others are skipped.
    if( appointmentsRecords.get(i).getValues().getAsInteger(
      a.getString(R.string.tc_rsv_state)) != a.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) ) continue;

    double appointmentLatitude =
      appointmentsRecords.get(i).getValues().getAsDouble(a.getString(R.string.tc_rsv_loc_lat) );

    double appointmentLongitude =
      appointmentsRecords.get(i).getValues().getAsDouble(a.getString(R.string.tc_rsv_loc_lng) );

    // A reservation without its own location borrows the first listed person who has one; people
    // that fail to load or lack a location are skipped.
    if( appointmentLatitude==-1 && appointmentLongitude==-1 )
    {
      String arrayOfIDstring= appointmentsRecords.get(i).getValues().getAsString(a.getString(R.string.tc_rsv_persons_list) );
      ArrayList<Long> arrayOfPeopleIDs= AppointmentDb.parsePersonIds(arrayOfIDstring);

      for( int u=0; u< arrayOfPeopleIDs.size(); ++u )
      {
        Long personID=arrayOfPeopleIDs.get(u);
        ContentValues person= CustomerDb.getCustomer( personID, a, db );
        if(person==null || person.size()==0) continue;
        appointmentLatitude=
          person.getAsDouble(a.getString(R.string.tc_user_loc_lat));
        appointmentLongitude=
          person.getAsDouble(a.getString(R.string.tc_user_loc_lng));
        if(appointmentLatitude==-1 && appointmentLongitude==-1) continue;
        break;
      }
    }

    // Still -1/-1 after the fallback means no person had a location, so the reservation is left
    // off the map.
    if( appointmentLatitude==-1 && appointmentLongitude==-1 ) continue;

//check date
    long annonceID=appointmentsRecords.get(i).getPersonId();

    // Calendar is lenient by default, so out-of-range fields roll over: day 32 of January reads
    // back as 1 February and fails the check below.
    cal.set(Calendar.YEAR, appointmentsRecords.get(i).getValues().getAsInteger( a.getString(R.string.tc_rsv_year) ));
    cal.set(Calendar.MONTH, appointmentsRecords.get(i).getValues().getAsInteger( a.getString(R.string.tc_rsv_month) ));
    cal.set(Calendar.DAY_OF_MONTH, appointmentsRecords.get(i).getValues().getAsInteger(a.getString(R.string.tc_rsv_day)) );
    cal.set(Calendar.HOUR_OF_DAY, appointmentsRecords.get(i).getValues().getAsInteger(a.getString(R.string.tc_rsv_hour)));
    cal.set(Calendar.MINUTE, appointmentsRecords.get(i).getValues().getAsInteger(a.getString(R.string.tc_rsv_minute)));

    // Only records whose stored date falls on the requested day are kept, even though they came
    // from the per-day query.
    if( fYear!=cal.get(Calendar.YEAR) || fMonth!=cal.get(Calendar.MONTH) || fDayOfMonth!=cal.get(Calendar.DAY_OF_MONTH) )
    {
      continue;
    }

    GeoPoint cGP= new GeoPoint(appointmentLatitude, appointmentLongitude);

    int sd;
    int sr;

    if(noteScaleLevel==1)
    {
      sd=(int)(0.7 *(float) a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size));
      sr=a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
    }
    else if(noteScaleLevel==2)
    {
      sd=(int)(0.7 *(float) a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m));
      sr=a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
    }
    else
    {
      sd=(int)(0.7 *(float) a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l));
      sr=a.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
    }

    // Reservations always use the red marker; no item is highlighted here.
    Bitmap bitmap= ThemeUtils.getBitmap(a, R.drawable.map_ic_marker3_r);
    Bitmap smallMarker= Bitmap.createScaledBitmap( bitmap, sd, sr, true );
    BitmapDrawable icDrawable= new BitmapDrawable(a.getResources(), smallMarker);

    OverlayItem item= new OverlayItem("a", "n", cGP);
    item.setMarker( icDrawable );

    uwiStoreItemsList.add(index, item);
    reservationsMap.put(index, annonceID );
    ++index;

    if(cGP.getLatitudeE6()<minLat)
      minLat=cGP.getLatitudeE6();
    if(cGP.getLatitudeE6()>maxLat)
      maxLat=cGP.getLatitudeE6();

    if(cGP.getLongitudeE6()<minLong)
      minLong=cGP.getLongitudeE6();
    if(cGP.getLongitudeE6()>maxLong)
      maxLong=cGP.getLongitudeE6();
  }

  final int fminLat=minLat;
  final int fmaxLat=maxLat;
  final int fmaxLong=maxLong;
  final int fminLong=minLong;

  ItemizedIconOverlay<OverlayItem> itemOverlay;
  ItemizedIconOverlay.OnItemGestureListener<OverlayItem> listener=
      new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
  {
    public boolean onItemLongPress(int index, OverlayItem item) { return true; }

    public boolean onItemSingleTapUp(int index, OverlayItem item)
    {
      View dialog = a.findViewById(R.id.brightness_dlg);
      dialog.setVisibility( View.GONE );

      if( reservationsMap==null) return true;
      if(index>= reservationsMap.size()) return true;

      // The false argument is passed through to the footer unchanged.
      AppointmentDb.showFooter( reservationsMap.get(index), a, db, false );
      return true;
    }
  };

  itemOverlay = new ItemizedIconOverlay<OverlayItem>(uwiStoreItemsList, listener,
      resourceProxyImpl);
  mapView.getOverlays().add(itemOverlay);

  if(reservationsMap.size()>0 && zoomToFit )
  {
    if( reservationsMap.size()==1 )
    {
        h.post(new Runnable() {
          public void run() {
            GeoPoint a = new GeoPoint(fmaxLat, fmaxLong);
            mapView.getController().animateTo(a);
          }
        } );
    }
    else
    {
      // Same one-eighth padding as the customer view; a longitude span of 400,000 E6 widens each
      // side by 50,000.
      int lALtFDeq = fmaxLat - fminLat;
      int newDifLatitude = (int) (lALtFDeq / 8f);
      int mapVLatitHighest = fmaxLat + newDifLatitude;
      int mapVLatitLowest = fminLat - newDifLatitude;

      int lONgFDeq = fmaxLong - fminLong;
      int newDifLongitude = (int) (lONgFDeq / 8f);
      int mapVLongitHighest = fmaxLong + newDifLongitude;
      int mapVLongitLowest = fminLong - newDifLongitude;

      final int flatMAX = mapVLatitHighest;
      final int flongMAX = mapVLongitHighest;
      final int mlatMIN = mapVLatitLowest;
      final int mlongMIN = mapVLongitLowest;

      h.post(new Runnable()
      {
        public void run()
        {
          final BoundingBoxE6 bBox = new BoundingBoxE6(flatMAX,
              flongMAX, mlatMIN, mlongMIN);
          mapView.zoomToBoundingBox(bBox, false);
        }
      });
    }
  }
}

//............................................................................................................
  public static String[] formatDistance(double distance, int unit)
{
  String distanceDigits;
  String distanceMeasureTag;

  if(unit==0)
  {
    distanceMeasureTag="m";

    // Under one kilometer the value is floored to tens of meters: 987.6 becomes 987, then 980,
    // shown as "980" with "m".
    if(distance<1000)
    {
      int metersDistance=(int)distance;

      //round down to 10 meters
      int metersDiv10=(int)(metersDistance/10);
      metersDistance=metersDiv10*10;

      distanceDigits=String.format("%d", metersDistance );
    }
    else
    {
      double kmDistance= distance /1000;

      // A whole number of kilometers prints without decimals: 2000 m gives "2", while 1234 m gives
      // 1.234, formatted "1.2".
      double remainder = kmDistance %1;

      if( remainder>0 )
      {
        distanceDigits = String.format("%.1f", kmDistance);
      }
      else
      {
        distanceDigits = String.format("%d", (int) kmDistance );
      }

      distanceMeasureTag="km";
    }
  }
  else
  {
    // Below 1610 m the distance is shown in yards: 500 m is 546.8 yd, floored to "540".
    if( distance < 1610 )
    {
      double yardsDistance = 1.0 * distance / 0.9144;

      //round down to 10 yards
      int yardsDiv5=(int)(yardsDistance / 10);
      yardsDistance=yardsDiv5*10;

      distanceDigits=String.format("%d", (int)yardsDistance );
      distanceMeasureTag="yd";
    }
    else
    {
      // Above that, miles use 1609 m each; 3218 m is exactly 2.0 miles, so the remainder is zero
      // and "2" is printed.
      double milesDistance = 1.0 * distance / 1609;

      double remainder = milesDistance %1;

      if( remainder>0 )
      {
        distanceDigits = String.format("%.1f", milesDistance);
      }
      else
      {
        distanceDigits = String.format("%d", (int) milesDistance );
      }

      distanceMeasureTag="mi";
    }

  }

  String[] result= new String[2];
  result[0]=distanceDigits;
  result[1]=distanceMeasureTag;

  return result;
}

//.................................................................................................
  static int distanceMeters( Activity a, Location itemLocation, Location currentLocation2)
{

  // Location.distanceTo gives meters as a float; the cast drops the fraction, so 12.9 m becomes
  // 12.
  float distanceI= itemLocation.distanceTo( currentLocation2 );

  return (int) distanceI;   //in meters
}

//.............................................................................................................................
  public static String formatGpsCoordinates(double currentLatitude, double currentLongtitude)
{
  // Five decimals are kept for each coordinate: 52.2297 and 21.0122 give "GPS: 52.22970
  // 21.01220", with two spaces between the values.
  String longitudeString = String.format("%.5f", currentLongtitude );
  String latitudeString = String.format("%.5f", currentLatitude );

  // The -1/-1 no-location marker yields an empty string, so callers can show nothing.
  if( currentLatitude==-1 && currentLongtitude==-1)
  {
    return "";
  }
  else
  {
    return "GPS: "+ latitudeString +"  " + longitudeString;
  }
}
}
