/* Stand-in for the Kite print SDK's shopping journey (see KiteSDK): a plain list of the assets to print. */
package ly.kite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ly.kite.util.Asset;

public class ShoppingActivity extends Activity {
    static final String EXTRA_ASSETS = "ly.kite.ASSETS";

    static ArrayList<String> describe(List<Asset> assets) {
        ArrayList<String> names = new ArrayList<>();
        for (Asset asset : assets) {
            names.add(asset.toString());
        }
        return names;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = getIntent().getStringArrayListExtra(EXTRA_ASSETS);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                names != null ? names : new ArrayList<String>()));
        setTitle("Print " + (names != null ? names.size() : 0));
        setContentView(list);
    }
}
