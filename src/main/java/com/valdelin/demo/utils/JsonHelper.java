/*
 * Builds sleep records and saves them as JSON in the app's internal storage. createTestJSON makes
 * three SleepData entries from fixed values, turning each text date or duration into epoch
 * milliseconds through stringToDate. readJSONFromDisk returns a fresh copy of that test list.
 * writeJSONToDisk wraps a list in a SleepDataList, serializes it with Gson and replaces any
 * earlier file. The only shared state is the Context, which supplies the files directory.
 */
package com.valdelin.demo.utils;

import android.content.Context;
import android.util.Log;

import com.valdelin.demo.sleepdata.SleepData;
import com.valdelin.demo.sleepdata.SleepDataList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JsonHelper {

    /**
     * Only writeJSONToDisk uses this, to find the files directory, so it must be non-null before
     * that call.
     */
    private Context context;

    public JsonHelper(Context context){
        this.context = context;
    }

    // Builds a hardcoded set of test sleep records
    public List<SleepData> createTestJSON(){

        // Create the root entity of the JSON
        SleepDataList cSleepData = new SleepDataList();

        // Synthesize test data
        List<SleepData> data = new ArrayList<>();

        // First entry
        // We will hardcode sample values

        int[] values = new int[] { 2, 2, 2, 2, 2, 4, 4, 4, 4, 2, 4, 4, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 1, 2, 2, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 4, 4, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2 };

        // setSamples takes a list, so the fixed int samples are boxed into a List<Integer>; the
        // loop keeps the array's order, which is 80 entries for this first record.
        List<Integer> validValues = new ArrayList<>();
        for (int i : values) {
            validValues.add(i);
        }

        SleepData data1 = new SleepData();
        data1.setHours(5);
        // Every field goes through stringToDate with its own pattern, so each value is stored as
        // epoch milliseconds. The "H mm" patterns carry no date, so they parse as a time on 1
        // January 1970 in the default time zone; for example, "0 21" becomes 21 minutes past that
        // midnight.
        data1.setTime(stringToDate("09/02/2018","dd/MM/yyyy"));
        data1.setAwake(stringToDate("0 21","H mm"));
        data1.setLightsleep(stringToDate("3 48","H mm"));
        data1.setDeepsleep(stringToDate("4 33","H mm"));
        // With "h:mm a", "10:57 PM" resolves to 22:57 and "7:03 AM" to 07:03, both on 1 January
        // 1970, so the stop value is smaller than the start even though the night crosses
        // midnight.
        data1.setSleepingtimestart(stringToDate("10:57 PM","h:mm a"));
        data1.setSleepingtimestop(stringToDate("7:03 AM","h:mm a"));
        data1.setQuality(81);
        data1.setDuration(stringToDate("8:06","h:mm"));
        // The pattern "mm" reads only minutes, so "10" becomes 10 minutes after that 1970
        // midnight.
        data1.setFellasleep(stringToDate("10","mm"));
        data1.setSamples(validValues);

        data.add(data1);

        int[] values1 = new int[] { 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 3, 3, 1, 1, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 2, 2, 2, 4, 4, 2, 2, 2, 3, 3, 3, 3, 4, 4, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 1, 1, 2, 2 };

        List<Integer> validValues1 = new ArrayList<>();

        for (int i : values1) {
            validValues1.add(i);
        }

        SleepData data2 = new SleepData();
        data2.setHours(6);
        data2.setTime(stringToDate("06/11/2018","dd/MM/yyyy"));
        data2.setAwake(stringToDate("0 55","H mm"));
        data2.setLightsleep(stringToDate("2 53","H mm"));
        data2.setDeepsleep(stringToDate("5 22","H mm"));
        data2.setSleepingtimestart(stringToDate("11:44 PM","h:mm a"));
        data2.setSleepingtimestop(stringToDate("8:00 AM","h:mm a"));
        data2.setQuality(53);
        data2.setDuration(stringToDate("8:16","h:mm"));
        data2.setFellasleep(stringToDate("15","mm"));
        data2.setSamples(validValues1);

        data.add(data2);

        int[] values2 = new int[] { 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 1, 1, 1, 1, 3, 3, 3, 3, 3, 1, 2, 2, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 2, 2, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2 };

        List<Integer> validValues2 = new ArrayList<>();

        for (int i : values2) {
            validValues2.add(i);
        }

        SleepData data3 = new SleepData();
        data3.setHours(7);
        data3.setTime(stringToDate("08/11/2018","dd/MM/yyyy"));
        data3.setAwake(stringToDate("0 55","H mm"));
        data3.setLightsleep(stringToDate("3 33","H mm"));
        data3.setDeepsleep(stringToDate("4 48","H mm"));
        data3.setSleepingtimestart(stringToDate("8:01 PM","h:mm a"));
        data3.setSleepingtimestop(stringToDate("6:55 AM","h:mm a"));
        data3.setQuality(53);
        data3.setDuration(stringToDate("10:56","h:mm"));
        data3.setFellasleep(stringToDate("15","mm"));
        data3.setSamples(validValues2);

        data.add(data3);

        // The wrapper is filled here, but only the plain list is returned to the caller.
        cSleepData.setData(data);

        return data;
    }

    // Parses the text with the given pattern; falls back to the current time on failure
    private long stringToDate(String aDate,String aFormat) {

        // It is preset to now so that a failed parse still returns a value instead of throwing;
        // the caller cannot tell bad input from a real timestamp.
        Date fDate = new Date();

        try {

            // The English language in this locale is what lets the "a" field accept AM and PM.
            Locale fLocale = new Locale("en", "UK");
            SimpleDateFormat sdf = new SimpleDateFormat(aFormat, fLocale);
            fDate = sdf.parse(aDate);

        } catch (Exception ex) {
            Log.e("BrainBitDemo", ex.toString());
        }

        return fDate.getTime();
    }

    // This function will write the JSON to the app's internal storage
    public void writeJSONToDisk(List<SleepData> aJSONEntity){

        // The name and folder are fixed, so each call replaces the one earlier save under the
        // app's private files directory.
        File cRec=new File(context.getFilesDir(),"sleepData.json");

        // The old file is removed first. If delete fails, the file still exists, the next check is
        // false and nothing is written.
        if (cRec.exists())
        {
            cRec.delete();
        }

        if (!cRec.exists()) {

            try {

                // Instantiate the root entity of the JSON
                SleepDataList pSleepData = new SleepDataList();
                pSleepData.setData(aJSONEntity);

                // Serialize to JSON
                Gson gson = new GsonBuilder().create();
                // Gson with default settings serializes the wrapper, so the JSON root is the
                // SleepDataList object holding the list.
                String valueJSON = gson.toJson(pSleepData);

                FileOutputStream out=new FileOutputStream(cRec);

                try {
                    // getBytes uses the platform default charset. The finally closes the stream
                    // even when write throws, and any IOException is only logged, so callers get
                    // no sign of failure.
                    out.write(valueJSON.getBytes());
                } finally {
                    out.close();
                }

            }catch(IOException ex){
                Log.e("BrainBitDemo", ex.toString());
            }
        }
    }

    // Returns the hardcoded test data instead of reading storage
    public List<SleepData> readJSONFromDisk(){
        // A new test list is built on every call; the file saved by writeJSONToDisk is not read
        // here.
        return createTestJSON();
    }

    public void addDataToJSON(){
    }
}
