package androidx.databinding;

import android.view.View;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentCustomSettingsBinding;

/**
 * Written by hand in place of the one the data binding compiler generates: the app's one bound layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.fragment_custom_settings ? new FragmentCustomSettingsBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return "layout/fragment_custom_settings_0".equals(tag) ? R.layout.fragment_custom_settings : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
