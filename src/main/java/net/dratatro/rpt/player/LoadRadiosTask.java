/*
 * Downloads an XML radio catalogue on a background thread and turns each radio element into a
 * Radio inside a LoadRadiosResult. Back on the UI thread, it fills the activity's radio spinner
 * and reacts to any error the result carries. doInBackground hands the URL to getRadios, which
 * reports progress per radio that onProgressUpdate shows in the activity's progress dialog.
 * onPostExecute dismisses that dialog, detaches the task from the activity, puts favorite radios
 * first, restores a selection and then shows the dialog that matches the error code. The activity
 * field is the only shared state: the progress and result callbacks skip their work when it is
 * null, while cancellation shows a toast and exits.
 */
package net.dratatro.rpt.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// retrieve the radio list in background
class LoadRadiosTask extends AsyncTask<String, Integer, LoadRadiosResult> { 

    /**
     * Error codes compared in onPostExecute. In this class, 2 and 3 are set only from the code
     * attribute of a downloaded error element, while 1 is also set locally for any exception
     * during loading.
     */
    private static final int RESULT_ERROR_CANNOT_CONNECT = 1;
    private static final int RESULT_ERROR_OUTDATED_VERSION = 2;
    private static final int RESULT_ERROR_BLOCKED_VERSION = 3;
    PlayerActivity activity;
    public LoadRadiosTask(PlayerActivity activity){
       setActivity(activity); 
    }
    
    /**
     * Replaces the activity the callbacks talk to; with null, onProgressUpdate and onPostExecute
     * do nothing.
     */
    protected void setActivity(PlayerActivity activity){
       this.activity = activity;
    }
    
    @Override
    protected LoadRadiosResult doInBackground(String... param) { 
            return getRadios(param);
    }

    /**
     * Expects the catalogue URL in param[0]; an empty array throws inside the try and ends as code
     * 1. Any exception (network, XML or number parsing) replaces a server error with code 1 and an
     * empty message. Radios added before the failure stay in the result.
     */
    protected LoadRadiosResult getRadios(String... param) {
            LoadRadiosResult result = new LoadRadiosResult();
            try
            {
                    URL xmlUrl = new URL(param[0]);
                    
                    // Get a DOM document builder from the factory
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities from the downloaded XML
                    dbf.setExpandEntityReferences(false);
                    // A parser that rejects one of these features throws
                    // ParserConfigurationException, which is swallowed so loading continues with
                    // the settings already applied.
                    try {
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                        // parser does not support these features
                    }
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    
                    //Using the Document builder to parse the XML
                    Document doc;
                    // try-with-resources closes the stream even when parse throws; the exception
                    // still reaches the outer catch.
                    try (InputStream in = xmlUrl.openStream()) {
                        doc = db.parse(new InputSource(in));
                    }
                    doc.getDocumentElement().normalize();

                    // Only the first error element counts. Its code attribute must be an integer:
                    // an absent attribute reads as an empty string, parseInt then throws, and the
                    // result becomes code 1.
                    NodeList errorList = doc.getElementsByTagName("error");
                    if(errorList.getLength() > 0){
                        Element el = (Element)errorList.item(0);    
                        result.setErrorMessage(el.getTextContent());
                        result.setErrorCode(Integer.parseInt(el.getAttribute("code")));
                    }
                    
                    NodeList configList = doc.getElementsByTagName("config");
                    if(configList.getLength() > 0){
                        Element cfgEl = (Element)configList.item(0);
                        // defaultRadio is optional; an absent attribute reads as an empty string
                        // and leaves the result's default untouched.
                        if(cfgEl.getAttribute("defaultRadio").length() > 0){
                           result.setDefaultRadio(Integer.parseInt(cfgEl.getAttribute("defaultRadio"))); 
                        }
                    }
                    
                    NodeList radioList = doc.getElementsByTagName("radio");
                    int length = radioList.getLength();        

                    for (int i = 0; i < length; i++) 
                    {
                            Element entry = (Element) radioList.item(i);
                            Radio r = new Radio();
                            // id and delay must parse as numbers; a radio missing either throws
                            // and aborts the rest of the list with code 1. hasProblems is true
                            // only for the exact string "1".
                            r.setId(Integer.parseInt(entry.getAttribute("id")));
                            r.setName(entry.getAttribute("name"));
                            r.setUrl(entry.getAttribute("streamUrl"));
                            r.setChannel(entry.getAttribute("channel"));
                            r.setHasProblems(entry.getAttribute("hasProblems").equals("1"));
                            r.setWebsite(entry.getAttribute("website"));
                            r.setProblemDescription(entry.getAttribute("problemDescription"));
                            r.setDelay(Float.parseFloat(entry.getAttribute("delay")));
                            r.setLogo(entry.getAttribute("logo"));
                            result.addRadio(r);
                            
                            // Publishes the zero-based index and the total, e.g. (0, 5) after the
                            // first of five radios. Checking isCancelled after each radio stops
                            // parsing early, and AsyncTask then calls onCancelled instead of
                            // onPostExecute.
                            this.publishProgress(i, length);
                            if(this.isCancelled()){
                               break;  //canceled on user request
                            }
                    }
            }
            catch (Exception e)
            {
                    Log.e("RPTPlayer", "Error retrieving radio list: " + e);
                    result.setErrorMessage("");
                    result.setErrorCode(RESULT_ERROR_CANNOT_CONNECT);                   
            }
            
            return result;
    }
    
    /**
     * progress[0] is the radio index and progress[1] the total, as passed to publishProgress.
     */
    @Override
    protected void onProgressUpdate(final Integer... progress) {
         if(activity != null){
            activity.pDialog.setMax(progress[1]);
            activity.pDialog.setProgress(progress[0]);
         }    
    }
    @Override
    protected void onPreExecute() {   
    }
    @Override
    protected void onPostExecute(final LoadRadiosResult result) {
         // Dismisses the dialog and clears the activity's loadRadiosTask reference before any
         // result handling.
         if(activity != null){        
            activity.pDialog.dismiss();
            activity.loadRadiosTask = null;
            List<Radio> radiosList = result.getRadioList();            
            int size = radiosList.size();
            int nFavoriteOrder = 0;
            // Moves favorites to the front in their original order. Removing at i and inserting at
            // nFavoriteOrder (never past i) shifts the skipped radios right by one, so index i+1
            // still holds the next unvisited radio. Example: [A,B,C] with C favorite becomes
            // [C,A,B] at i=2. isFavorite is premium-only, so nothing moves for other users.
            for(int i = 0; i < size; i++){
               Radio r = radiosList.get(i);
               if(activity.preferences.isFavorite(r.getId())){
                  //move to top of list
                  radiosList.remove(i);
                  radiosList.add(nFavoriteOrder, r);
                  nFavoriteOrder++; //favorites first
               }               
            }
            Radio[] radios = radiosList.toArray(new Radio[size]);
            // With no radios the spinner is left unset, but the error checks below still run.
            if(size > 0){
                 Toast.makeText(activity, 
                   String.format(activity.getString(R.string.loaded_radios_count), radios.length), 
                   Toast.LENGTH_SHORT).show(); 

                 // Populate the radio list spinner 
                 activity.adapter = new RadioSpinAdapter(
                     activity, R.layout.radio_spinner_item_icon, radios);              
                 Spinner radioSpinner = activity.findViewById(R.id.radioSpinner);
                 radioSpinner.setAdapter(activity.adapter);
                 radioSpinner.setOnItemSelectedListener(activity);

                 // Select the last radio played                   
                 int lastRadioId = activity.preferences.getInt(PreferencesService.PREF_LAST_RADIO_ID, 0, true);
                 // The saved last radio is premium-only and reads as 0 for other users; a positive
                 // intent id overrides it either way.
                 if(activity.getIntentRadioId() > 0){
                    //a radio passed with the intent takes precedence
                    lastRadioId = activity.getIntentRadioId();
                 }
                 // Starts from the result's default index and replaces it with the position of the
                 // radio whose id matches. The search runs after favorite reordering, so the index
                 // fits the spinner's order; with no match the default stands.
                 int radioIndex = result.getDefaultRadioIndex();
                 for(int i = 0; i < radios.length; i++){
                    if(radios[i].getId() == lastRadioId){
                       Log.d("RPTPlayer", "Restoring radio selection: " + Integer.toString(i));
                       radioIndex = i;
                       break;
                    }
                 }
                 radioSpinner.setSelection(radioIndex); 
            }
            // Errors are handled even when radios loaded, and the code wins over the message.
            // Codes 1, 2 and 3 get their own dialogs; any other code shows a generic dialog only
            // when the message is non-empty.
            int errorCode = result.getErrorCode();
            if(errorCode == RESULT_ERROR_CANNOT_CONNECT){
                showErrorMessage(result.getErrorCode(), activity.getString(R.string.check_internet_connection));
            }else if(errorCode == RESULT_ERROR_OUTDATED_VERSION){   
               // Outdated version: Yes opens the store through the activity, No only dismisses,
               // and the loaded radios stay usable.
               AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
               alertbox.setTitle(R.string.new_version_title);
               alertbox.setMessage(R.string.new_version_available);
               // Set the positive button with yes name listener
               alertbox.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                   // Called if User presses Yes button
                   @Override
                   public void onClick(DialogInterface dialog, int which) {   
                      activity.openPlayStore(null);
                   }
               });
               // Set the Negative button with No name listener
               alertbox.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                   // Called if User presses No Button
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Call cancel to dismiss the dialog
                       dialog.cancel();
                   }
               });
               // display box
               alertbox.show();
            }else if(errorCode == RESULT_ERROR_BLOCKED_VERSION){
               //error that blocks playback until update, display 
               //blocking dialog
               AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
               // Blocked version: both buttons call activity.exit.
               alertbox.setTitle(R.string.error_title);
               alertbox.setMessage(R.string.error_blocked_version);
               // Set the positive button that finishes the app
               alertbox.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                   // Called if User presses button
                   @Override
                   public void onClick(DialogInterface dialog, int which) {   
                      activity.exit();
                   }
               });
               // Set the Negative button that finishes the app
               alertbox.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                   // Called if User presses button
                   @Override
                   public void onClick(DialogInterface dialog, int which) {   
                      activity.exit();
                   }
               });
               // display box
               alertbox.show();   
            }else if(result.getErrorMessage().length() > 0){ //other errors
                showErrorMessage(result.getErrorCode(), result.getErrorMessage());
            }
         }
    }
    
    /**
     * Builds the message as prefix, text and code, e.g. "prefix: text (1)". Its only button calls
     * activity.exit, so every error routed here leads there.
     */
    private void showErrorMessage(final int errorCode, final String errorMessage){
        AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
        alertbox.setTitle(R.string.error_title);
        alertbox.setMessage(activity.getString(R.string.error_loading_radios) + ": " + errorMessage + " (" + errorCode + ")");
        // Set the Ok button that finishes the app
        alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            // Called if User presses Ok Button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.exit();
            }
        });

        // display box
        alertbox.show();
    }
    
    @Override
    protected void onCancelled(){
         // Runs instead of onPostExecute after cancel, so partial radios are never shown. activity
         // is used directly here and must be non-null.
         Toast.makeText(activity, R.string.msg_radio_load_canceled, Toast.LENGTH_LONG).show();
         activity.exit();
    }
}
