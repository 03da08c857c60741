/*
 * Lets a typed number be normalized against a typed country code on a button press, using
 * PhoneNumberTools. On creation it also reads a JSON array from the "mongo.js" asset and logs what
 * PhoneNumberTools makes of each record. For each record it formats the registered number, then
 * formats every contact and call-log entry against that result and logs each with its length.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.tool.PhoneNumberTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryNumberActivity extends BaseFragmentActivity {

    private EditText numberEditText, codeEditText;
    private TextView countryText;
    private Button countryButton;
    public static ArrayList<String> countryNumbers = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_number);
        numberEditText=(EditText)findViewById(R.id.et_country_num);
        codeEditText=(EditText)findViewById(R.id.et_code_num);
        countryText=(TextView)findViewById(R.id.tv_country_num);
        countryButton=(Button)findViewById(R.id.btn_country_num);
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryText.setText("");
                // The result of normalizeNumberWithCountry replaces the label text on every press,
                // using the number field first and the code field second.
                countryText.setText(PhoneNumberTools.normalizeNumberWithCountry(numberEditText.getText().toString(),codeEditText.getText().toString()));
            }
        });


        String json = null;
        try {
            InputStream is = getAssets().open("mongo.js");
            // The buffer is sized by available() and filled with a single read call, then decoded
            // as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            // On an IOException json stays null and the parse below still runs.
            ex.printStackTrace();

        }

        try {
            // Each element must have the keys ContactList, getSimCountryIso, Number, Name and
            // CallLog. A missing key or wrong type throws JSONException, which the catch at the
            // end handles, so later records are not processed.
            JSONArray arr=new JSONArray(json);
            for(int i=0;i<arr.length();i++) {
                JSONObject obj=arr.getJSONObject(i);
                JSONArray contacts = (JSONArray) obj.get("ContactList");

                String country = obj.getString("getSimCountryIso");
                String registed_number = obj.getString("Number");

                Log.i("Name", obj.getString("Name") + "");
                Log.i("Country", country);
                Log.i("registered_number", registed_number);
                // The registered number is formatted with itself as the third argument. The result
                // then becomes the third argument for every contact and call entry of the same
                // record.
                String standardNumber = PhoneNumberTools.formatPhoneNumber(registed_number, country, registed_number);
                Log.i("standard number", standardNumber);

                Log.d("contacts", "-------------------------------------------------------------------------");
                for (int j = 0; j < contacts.length(); j++) {
                    String contact = contacts.getString(j);
                    String contact_filtered_number = PhoneNumberTools.formatPhoneNumber(contact, country, standardNumber);

                    // Logs the raw entry, its formatted form and the formatted length in
                    // characters.
                    Log.d("test", contact + "/" + contact_filtered_number+" / "+contact_filtered_number.length()+"digits");
                }

                JSONArray call_log = (JSONArray) obj.get("CallLog");
                Log.d("calllogs", "-------------------------------------------------------------------------");
                for (int j = 0; j < call_log.length(); j++) {
                    String call= call_log.getString(j);
                    String contact_filtered_number = PhoneNumberTools.formatPhoneNumber(call, country, standardNumber);

                    Log.d("test", call + "/" + contact_filtered_number+" / "+contact_filtered_number.length()+"digits");

                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
