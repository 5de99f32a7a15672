// Stand-in for the app's android-wheel adapter CustomArrayWheelAdapter: the AddressData names a WheelView shows.
package kankan.wheel.widget.adapters;

import android.content.Context;

import com.zalrinex.easyfarmer.wheel.model.AddressData;

import java.util.List;

public class CustomArrayWheelAdapter {

    private final List<AddressData> items;

    public CustomArrayWheelAdapter(Context context, List<AddressData> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public String getItemText(int index) {
        return items.get(index).getDataName();
    }
}
