/*
 * Fills three chart panels with month-by-month totals for the current month and the three before
 * it, read from `BridgeDatabase`. `onCreate` looks up the panel layouts and calls the three bind
 * methods in order. Each method sets the panel title and its Receive and Send legend text. It then
 * steps back one calendar month per pass, queries the database for that month's range, and stores
 * the receive value, the send value and a month label in local arrays while tracking the largest
 * value. The three methods differ only in the query and the unit: data in bytes turned into MB,
 * call durations in milliseconds turned into minutes, and raw call counts.
 */
package co.zalravel.dev;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.tool.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ChartActivity extends Activity {
    public static final String TAG = ChartActivity.class.getSimpleName();

    RelativeLayout chart1Layout;
    RelativeLayout chart2Layout;
    RelativeLayout chart3Layout;
    int monthCount = 4; //  number of months shown
    /**
     * All three bind methods increment this field and none resets it, so after `onCreate` it holds
     * the non-zero months summed over all charts.
     */
    int nonZeroMonths = 0; //  number of months contain non-zero values
    int maxSeen = 0;
    int lastValue = 0;
    /**
     * The array is sized from `monthCount` when the field is initialised, so it holds 4 labels.
     */
    String monthLabels[] = new String[monthCount];

    int selectedIndex = 0; //  selected month index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);


        Log.d(TAG,"Start!");
        chart1Layout = (RelativeLayout) findViewById(R.id.chart_1);
        chart2Layout = (RelativeLayout) findViewById(R.id.chart_2);
        chart3Layout = (RelativeLayout) findViewById(R.id.chart_3);

        // Each bind method runs four database queries synchronously on the UI thread during
        // `onCreate`.
        bindDataUsageChart(chart1Layout);
        bindFreeCallMinutesChart(chart2Layout);
        bindFreeCallsChart(chart3Layout);
        Log.d(TAG, "finish!");
    }



    /**
     * data usage chart: sets the header and collects monthly traffic totals in MB
     */
    private void bindDataUsageChart(RelativeLayout chart1Layout) {

        // `dataBy` holds the receive values and `dataSelected` the send values, both indexed by
        // loop pass, so index 0 is the current month.
        int dataBy[] = new int[monthCount];
        int dataSelected[] = new int[monthCount];
        String dataUsageLabels[] = new String[monthCount];
        LinearLayout firstLayout = (LinearLayout) chart1Layout.findViewById(R.id.first_layout);
        TextView txtFirstChartName = (TextView) chart1Layout.findViewById(R.id.txt_first_chart_name);
        TextView txtFirstChartLable_1 = (TextView) chart1Layout.findViewById(R.id.txt_first_chart_label_1);
        TextView txtFirstChartLable_2 = (TextView) chart1Layout.findViewById(R.id.txt_first_chart_label_2);
        txtFirstChartName.setText(R.string.chart_datausage);
        txtFirstChartLable_1.setText("■ : Receive");
        txtFirstChartLable_1.setTextColor(getResources().getColor(R.color.bridge_green));
        txtFirstChartLable_2.setText("■ : Send");
        txtFirstChartLable_2.setTextColor(getResources().getColor(R.color.orange));

        ArrayList<Long> trafficSum = new ArrayList<Long>();

        // The current year-month string is expected as year and month separated by "-", with a
        // 1-based month.
        String data = AppUtils.getCurrentYearMonth();
        String test[] = data.split("-");
        int nYear = Integer.valueOf(test[0]);
        int nMonth = Integer.valueOf(test[1]);
        Log.d(TAG, "year : " + nYear + " month : " + nMonth);

        int m = 0;
        Calendar calendar = Calendar.getInstance();
        long time_from = 0;
        long time_to = 0;
        boolean first = false;
        int maxValue = 0;

        for (int i = 0; i < monthCount; i++) {
            m = nMonth - 1;
            int y = nYear;

            // `Calendar` months are zero-based, so passing the 1-based month yields the first day
            // of the following month, which is used as the exclusive end. For example, month 5
            // gives the 1st of June as `time_to`, and m = 4 gives the 1st of May as `time_from`,
            // so the range covers May.
            calendar.set(nYear, nMonth, 1, 0, 0, 0);
            time_to = calendar.getTimeInMillis();

            // In January, m is 0, so the year drops by one and m becomes 12. The lenient default
            // `Calendar` rolls `set(year-1, 12, 1)` over to 1 January of the current year, so the
            // range still covers January. nYear and nMonth become last year and 12, which makes
            // the next pass cover December.
            if (m < 1) {
                y -= 1;
                m += 12;
                first = true;
            }
            calendar.set(y, m, 1, 0, 0, 0);
            time_from = calendar.getTimeInMillis();
            nYear = y;
            nMonth = m;
            Log.d(TAG, " time_from " + time_from + " time_to :" + time_to);
            Log.d(TAG, " time_from : " + AppUtils.formatYearMonth(time_from) + " time_to :" + AppUtils.formatYearMonth(time_to));

            //receive, send
            trafficSum = BridgeDatabase.instance.sumTrafficData(time_from, time_to);

            //month Labels
            if (first == true) {
                // Labels are stored in reverse, oldest month first: pass 0, the current month,
                // lands at index 3. The January pass keeps the full year-month text.
                dataUsageLabels[monthCount - 1 - i] = AppUtils.formatYearMonth(time_from);
            } else {
                // Other months keep only the text after "-" from `formatYearMonth`.
                String temp[] = AppUtils.formatYearMonth(time_from).split("-");
                dataUsageLabels[monthCount - 1 - i] = temp[1];
            }

            //data Usage in MB
            int receiveData = (int) (trafficSum.get(0) / 1048576);
            // 1048576 is 1024 × 1024 bytes per MB. The division truncates, so 3,500,000 bytes
            // gives 3 and anything under 1 MB gives 0.
            int sendData = (int) (trafficSum.get(1) / 1048576);
            // Both branches store the same pair; the else branch also counts the month in
            // `nonZeroMonths`.
            if (receiveData == 0 && sendData == 0) {
                dataBy[i] = (int) receiveData;
                dataSelected[i] = (int) sendData;
            } else {
                nonZeroMonths++;
                dataBy[i] = (int) receiveData;
                dataSelected[i] = (int) sendData;
            }

            // track the largest value
            if (maxValue < receiveData) {
                maxValue = receiveData;
            }
            if (maxValue < sendData) {
                maxValue = sendData;
            }
            // `first` is reset after each pass, so only the pass that wrapped from January gets
            // the label with the year.
            first = false;
        }

        // By this point `maxValue` is the largest receive or send value across all four months.
        String sumString = "" + maxValue;
        sumString.length();
    }


    /**
     * Same month stepping, labelling and maximum tracking as the data-usage chart, but with free
     * call counts from `countFreeCalls`, used as they come. The parameter receives the third panel
     * despite its name.
     */
    private void bindFreeCallsChart(RelativeLayout chart1Layout) {
        int dataBy[] = new int[monthCount];
        int dataSelected[] = new int[monthCount];
        String dataUsageLabels[] = new String[monthCount];
        LinearLayout thirdLayout = (LinearLayout) chart1Layout.findViewById(R.id.third_layout);
        TextView txtThirdChartName = (TextView) chart1Layout.findViewById(R.id.txt_third_chart_name);
        TextView txtThirdChartLable_1 = (TextView) chart1Layout.findViewById(R.id.txt_third_chart_label_1);
        TextView txtThirdChartLable_2 = (TextView) chart1Layout.findViewById(R.id.txt_third_chart_label_2);
        txtThirdChartName.setText(R.string.chart_freecalls);
        txtThirdChartLable_1.setText("■ : Receive");
        txtThirdChartLable_1.setTextColor(getResources().getColor(R.color.bridge_green));
        txtThirdChartLable_2.setText("■ : Send");
        txtThirdChartLable_2.setTextColor(getResources().getColor(R.color.orange));

        ArrayList<Integer> trafficSum = new ArrayList<Integer>();

        String data = AppUtils.getCurrentYearMonth();
        String test[] = data.split("-");
        int nYear = Integer.valueOf(test[0]);
        int nMonth = Integer.valueOf(test[1]);
        Log.d(TAG, "year : " + nYear + " month : " + nMonth);
        int m = 0;
        Calendar calendar = Calendar.getInstance();
        long time_to = 0;
        long time_from = 0;

        boolean first = false;
        int maxValue = 0;
        for (int i = 0; i < monthCount; i++) {
            m = nMonth - 1;
            int y = nYear;

            calendar.set(nYear, nMonth, 1, 0, 0, 0);
            time_to = calendar.getTimeInMillis();

            if (m < 1) {
                y -= 1;
                m += 12;
                first = true;
            }
            calendar.set(y, m, 1, 0, 0, 0);
            time_from = calendar.getTimeInMillis();
            nYear = y;
            nMonth = m;
            Log.d(TAG, " time_from " + time_from + " time_to :" + time_to);
            // `time_from` and `time_to` bound one calendar month, as in the data-usage chart,
            // including the January wrap.
            Log.d(TAG, " time_from : " + AppUtils.formatYearMonth(time_from) + " time_to :" + AppUtils.formatYearMonth(time_to));

            //receive, send
            trafficSum = BridgeDatabase.instance.countFreeCalls(time_from, time_to);

            //month Labels
            if (first == true) {
                dataUsageLabels[monthCount - 1 - i] = AppUtils.formatYearMonth(time_from);
            } else {
                String temp[] = AppUtils.formatYearMonth(time_from).split("-");
                dataUsageLabels[monthCount - 1 - i] = temp[1];
            }

            //call counts
            int receiveData = (int) trafficSum.get(0);
            // Counts need no unit conversion; index 0 is receive and index 1 is send.
            int sendData = (int) trafficSum.get(1);

            if (receiveData == 0 && sendData == 0) {
                dataBy[i] = (int) receiveData;
                dataSelected[i] = (int) sendData;
            } else {
                nonZeroMonths++;
                dataBy[i] = (int) receiveData;
                dataSelected[i] = (int) sendData;
            }
            // track the largest value
            if (maxValue < receiveData) {
                maxValue = receiveData;
            }
            if (maxValue < sendData) {
                maxValue = sendData;
            }
            first = false;
        }

        String sumString = "" + maxValue;
        sumString.length();
    }

    /**
     * Same month stepping, labelling and maximum tracking as the other charts, but with summed
     * free call durations from `sumFreeCallDurations`. It receives the second panel.
     */
    private void bindFreeCallMinutesChart(RelativeLayout chart1Layout) {
        int dataBy[] = new int[monthCount];
        int dataSelected[] = new int[monthCount];
        String dataUsageLabels[] = new String[monthCount];
        LinearLayout secondLayout = (LinearLayout) chart1Layout.findViewById(R.id.second_layout);
        TextView txtSecondChartName = (TextView) chart1Layout.findViewById(R.id.txt_second_chart_name);
        TextView txtSecondChartLable_1 = (TextView) chart1Layout.findViewById(R.id.txt_second_chart_label_1);
        TextView txtSecondChartLable_2 = (TextView) chart1Layout.findViewById(R.id.txt_second_chart_label_2);
        txtSecondChartName.setText(R.string.chart_freecall_minutes);
        txtSecondChartLable_1.setText("■ : Receive");
        txtSecondChartLable_1.setTextColor(getResources().getColor(R.color.bridge_green));
        txtSecondChartLable_2.setText("■ : Send");
        txtSecondChartLable_2.setTextColor(getResources().getColor(R.color.orange));

        ArrayList<Integer> trafficSum = new ArrayList<Integer>();

        String data = AppUtils.getCurrentYearMonth();
        String test[] = data.split("-");
        int nYear = Integer.valueOf(test[0]);
        int nMonth = Integer.valueOf(test[1]);
        Log.d(TAG,"year : "+ nYear + " month : "+nMonth);
        
        int m = 0;
        Calendar calendar = Calendar.getInstance();
        long time_to = 0;
        long time_from = 0;

        boolean first = false;
        int maxValue = 0;
        for (int i = 0; i < monthCount; i++) {
            m = nMonth - 1;
            int y = nYear;

            calendar.set(nYear, nMonth, 1, 0, 0, 0);
            time_to = calendar.getTimeInMillis();

            if (m < 1) {
                y -= 1;
                m += 12;
                first = true;
            }
            calendar.set(y,m,1,0,0,0);
            time_from = calendar.getTimeInMillis();
            nYear = y;
            nMonth = m;
            Log.d(TAG,  " time_from " + time_from + " time_to :"+ time_to);
            Log.d(TAG,  " time_from : " + AppUtils.formatYearMonth(time_from) + " time_to :"+ AppUtils.formatYearMonth(time_to) );

            //receive, send
            trafficSum = BridgeDatabase.instance.sumFreeCallDurations(time_from, time_to);

            //month Labels
            if (first==true) {
                dataUsageLabels[monthCount - 1 - i] = AppUtils.formatYearMonth(time_from);
            }
            else {
                String temp[] = AppUtils.formatYearMonth(time_from).split("-");
                dataUsageLabels[monthCount - 1 - i] = temp[1];
            }

            //call minutes
            int receiveData = (int) trafficSum.get(0)/1000/60;
            // The cast applies to the unboxed Integer before the integer divisions, so
            // milliseconds become whole minutes, rounded down. For example, 185000 ms gives 185
            // and then 3.
            int sendData = (int) trafficSum.get(1)/1000/60;

            if (receiveData == 0 && sendData == 0) {
                dataBy[i] = (int) receiveData;
                dataSelected[i] = (int) sendData;
            } else {
                nonZeroMonths++;
                dataBy[i] = (int) receiveData;
                dataSelected[i] = (int) sendData;
            }
            // track the largest value
            if (maxValue < receiveData) {
                maxValue = receiveData;
            }
            if (maxValue < sendData) {
                maxValue = sendData;
            }
            first = false;
        }

        String sumString = "" + maxValue;
        sumString.length();
    }
}
