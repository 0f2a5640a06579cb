/*
 * Turns an appointment's encoded service list into display rows. Each service found in the service
 * table gets a row with its default duration and price, and a final row holds the summed duration
 * and price in the configured payment unit.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;


import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

public class ServiceSummary {
    /**
     * Used as the name of the total row, which sets that row apart from the per-service rows.
     */
    final public String code = "S00R00U00N";

    private void checkItems(ArrayList<ServiceItem> itemList) { }

    public ArrayList<ServiceItem> buildServices(Context context,
                                                DatabaseHelper dbHelper,
                                                String iStr) {
        ArrayList<ServiceItem> ret = new ArrayList<>();
        boolean hasItems = false;
        int totDur = 0;
        double totPrice = 0;
        ContentValues cv;
        double nextServicePrice;
        Resources res = context.getResources();
        String nextItemStr;
        String srUName = DatabaseInitializer.readConfigValue(context, context.getString(R.string.appCfg_paymentUnits));
        // The unit is the first token split on commas or spaces. For example, "EUR, USD" gives
        // "EUR", stored as " EUR".
        String[] srUNames = srUName.trim().split("[,\\ ]");
        srUName = ' ' + srUNames[0];
        ServiceItem serviceItem;
        ArrayList<ServiceItem> iList = AppointmentDb.parseServiceList(iStr);
        for (ServiceItem nextItem : iList) {
            cv = ServiceTable.getValuesById(nextItem.getServiceId(), context, dbHelper);
            // Services missing from the table are skipped and add nothing to the totals.
            if (cv == null || cv.size() <= 0) {
                continue;
            }
            // A price of -1 means the catalog price is used. For example, with a catalog price of
            // 40, an item priced -1 costs 40 and an item priced 35 costs 35.
            if (nextItem.getPrice() == -1) {
                nextServicePrice = cv.getAsDouble(res.getString(R.string.tc_srvc_price));
            } else {
                nextServicePrice = nextItem.getPrice();
            }
            totPrice += nextServicePrice;
            // Duration always comes from the service's default minutes, not from the appointment
            // item.
            totDur += cv.getAsInteger(res.getString(R.string.tc_srvc_def_dur_mins));
            nextItemStr = DateTimeFormats.formatDuration(context, cv.getAsInteger(res.getString(R.string.tc_srvc_def_dur_mins)));
            nextItemStr += (" / " + nextServicePrice + " " + srUName);
            serviceItem = new ServiceItem(
                    cv.getAsString(res.getString(R.string.tc_srvc_name)), nextItemStr, 0, nextItem.getServiceId(), 1);
            ret.add(serviceItem);
            hasItems = true;
        }
        if (hasItems == true) {
            nextItemStr = DateTimeFormats.formatDuration(context, totDur);
            String formatStr;
            // The total shows two decimals only when it has a fraction. For example, 52.5 becomes
            // "52.50" and 80.0 becomes "80", with the default locale's separator.
            if (totPrice % 1 != 0) {
                formatStr = "%.2f";
            } else {
                formatStr = "%.0f";
            }
            nextItemStr += " / " +
                    String.format(formatStr, totPrice) + srUName;
            // The total row carries the summed price and service id -1.
            serviceItem = new ServiceItem(ServiceSummary.this.code, nextItemStr, totPrice, -1, 1);
            ret.add(serviceItem);
        }
        checkItems(ret);
        return ret;
    }
}
