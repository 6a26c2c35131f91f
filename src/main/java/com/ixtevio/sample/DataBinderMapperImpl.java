/*
 * Turns an inflated layout into its data binding object for the AndroidX data binding runtime.
 * INTERNAL_LAYOUT_ID_LOOKUP first translates a layout resource id into a small internal code. The
 * root view's tag string then picks the concrete binding class, which lets activity_main and
 * activity_select_destination choose a sw600dp variant. getLayoutId runs the reverse path from tag
 * to resource id, convertBrIdToString maps binding property ids to names, and collectDependencies
 * adds the library's base adapters mapper. Every lookup table is filled in a static initializer,
 * so no setup call is needed before use.
 */
package com.ixtevio.sample;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ixtevio.sample.databinding.ActivityMainBindingImpl;
import com.ixtevio.sample.databinding.ActivityMainBindingSw600dpImpl;
import com.ixtevio.sample.databinding.ActivitySelectDestinationBindingImpl;
import com.ixtevio.sample.databinding.ActivitySelectDestinationBindingSw600dpImpl;
import com.ixtevio.sample.databinding.ActivityShoeboxExplorerBindingImpl;
import com.ixtevio.sample.databinding.ActivitySingleImageBindingImpl;
import com.ixtevio.sample.databinding.ActivitySingleImageNewBindingImpl;
import com.ixtevio.sample.databinding.ActivitySingleImageTransferBindingImpl;
import com.ixtevio.sample.databinding.FragmentArcMenuBindingImpl;
import com.ixtevio.sample.databinding.FragmentKwiltMenuBindingImpl;
import com.ixtevio.sample.databinding.FragmentSelectDeviceBindingImpl;
import com.ixtevio.sample.databinding.FragmentSetupCongratulationsBindingImpl;
import com.ixtevio.sample.databinding.FragmentSetupDeviceByWifiBindingImpl;
import com.ixtevio.sample.databinding.FragmentSetupDeviceFinishBindingImpl;
import com.ixtevio.sample.databinding.FragmentSetupDevicePreDiscoveryBindingImpl;
import com.ixtevio.sample.databinding.FragmentSetupErrorBindingImpl;
import com.ixtevio.sample.databinding.ItemSelectDeviceBindingImpl;
import com.ixtevio.sample.databinding.ItemSetupDeviceListBindingImpl;
import com.ixtevio.sample.databinding.ItemWifiListBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends DataBinderMapper, whose methods the data binding runtime calls when it inflates or binds
 * a layout. Each override here is a table lookup or constructor dispatch with no instance state.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal codes start at 1 because SparseIntArray.get returns 0 for a missing key. A 0
   * therefore means a layout this mapper does not know, and both getDataBinder methods test for a
   * code above 0.
   */
  private static final int LAYOUT_ACTIVITYMAIN = 1;

  private static final int LAYOUT_ACTIVITYSELECTDESTINATION = 2;

  private static final int LAYOUT_ACTIVITYSHOEBOXEXPLORER = 3;

  private static final int LAYOUT_ACTIVITYSINGLEIMAGE = 4;

  private static final int LAYOUT_ACTIVITYSINGLEIMAGENEW = 5;

  private static final int LAYOUT_ACTIVITYSINGLEIMAGETRANSFER = 6;

  private static final int LAYOUT_FRAGMENTARCMENU = 7;

  private static final int LAYOUT_FRAGMENTKWILTMENU = 8;

  private static final int LAYOUT_FRAGMENTSELECTDEVICE = 9;

  private static final int LAYOUT_FRAGMENTSETUPCONGRATULATIONS = 10;

  private static final int LAYOUT_FRAGMENTSETUPDEVICEBYWIFI = 11;

  private static final int LAYOUT_FRAGMENTSETUPDEVICEFINISH = 12;

  private static final int LAYOUT_FRAGMENTSETUPDEVICEPREDISCOVERY = 13;

  private static final int LAYOUT_FRAGMENTSETUPERROR = 14;

  private static final int LAYOUT_ITEMSELECTDEVICE = 15;

  private static final int LAYOUT_ITEMSETUPDEVICELIST = 16;

  private static final int LAYOUT_ITEMWIFILIST = 17;

  /**
   * Sized 17, one slot per internal code; keys are layout resource ids and values are the codes
   * above.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(17);

  static {
    // One entry per layout file name. The sw600dp variants share the resource id of their default
    // layout, so they need no entry here and are told apart by tag later.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_select_destination, LAYOUT_ACTIVITYSELECTDESTINATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_shoebox_explorer, LAYOUT_ACTIVITYSHOEBOXEXPLORER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_single_image, LAYOUT_ACTIVITYSINGLEIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_single_image_new, LAYOUT_ACTIVITYSINGLEIMAGENEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_single_image_transfer, LAYOUT_ACTIVITYSINGLEIMAGETRANSFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_arc_menu, LAYOUT_FRAGMENTARCMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_kwilt_menu, LAYOUT_FRAGMENTKWILTMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_select_device, LAYOUT_FRAGMENTSELECTDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_setup_congratulations, LAYOUT_FRAGMENTSETUPCONGRATULATIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_setup_device_by_wifi, LAYOUT_FRAGMENTSETUPDEVICEBYWIFI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_setup_device_finish, LAYOUT_FRAGMENTSETUPDEVICEFINISH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_setup_device_pre_discovery, LAYOUT_FRAGMENTSETUPDEVICEPREDISCOVERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_setup_error, LAYOUT_FRAGMENTSETUPERROR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_select_device, LAYOUT_ITEMSELECTDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_setup_device_list, LAYOUT_ITEMSETUPDEVICELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_wifi_list, LAYOUT_ITEMWIFILIST);
  }

  /**
   * Builds the binding for a layout with a single root view. It returns null for a resource id not
   * in the table. It throws RuntimeException when the root has no tag, and
   * IllegalArgumentException when a known layout's tag matches none of the expected strings.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Translates the resource id to an internal code, e.g. R.layout.fragment_setup_error becomes
    // 14; an unknown id becomes 0 and goes straight to returning null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is a string of the form "<resource folder>/<layout name>_0" that records which
      // variant of the layout file was inflated.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // Two variants share this code: the "layout-sw600dp" tag yields the Sw600dp binding class
        // and the plain "layout" tag yields the default one. The order of the two checks does not
        // matter because the strings differ.
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout-sw600dp/activity_main_0".equals(tag)) {
            return new ActivityMainBindingSw600dpImpl(component, view);
          }
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSELECTDESTINATION: {
          if ("layout-sw600dp/activity_select_destination_0".equals(tag)) {
            return new ActivitySelectDestinationBindingSw600dpImpl(component, view);
          }
          if ("layout/activity_select_destination_0".equals(tag)) {
            return new ActivitySelectDestinationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_select_destination is invalid. Received: " + tag);
        }
        // Layouts from here on have one variant, so exactly one tag string is accepted and any
        // other throws.
        case  LAYOUT_ACTIVITYSHOEBOXEXPLORER: {
          if ("layout/activity_shoebox_explorer_0".equals(tag)) {
            return new ActivityShoeboxExplorerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_shoebox_explorer is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSINGLEIMAGE: {
          if ("layout/activity_single_image_0".equals(tag)) {
            return new ActivitySingleImageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_single_image is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSINGLEIMAGENEW: {
          if ("layout/activity_single_image_new_0".equals(tag)) {
            return new ActivitySingleImageNewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_single_image_new is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSINGLEIMAGETRANSFER: {
          if ("layout/activity_single_image_transfer_0".equals(tag)) {
            return new ActivitySingleImageTransferBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_single_image_transfer is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTARCMENU: {
          if ("layout/fragment_arc_menu_0".equals(tag)) {
            return new FragmentArcMenuBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_arc_menu is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTKWILTMENU: {
          if ("layout/fragment_kwilt_menu_0".equals(tag)) {
            return new FragmentKwiltMenuBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_kwilt_menu is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSELECTDEVICE: {
          if ("layout/fragment_select_device_0".equals(tag)) {
            return new FragmentSelectDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_select_device is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETUPCONGRATULATIONS: {
          if ("layout/fragment_setup_congratulations_0".equals(tag)) {
            return new FragmentSetupCongratulationsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_setup_congratulations is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETUPDEVICEBYWIFI: {
          if ("layout/fragment_setup_device_by_wifi_0".equals(tag)) {
            return new FragmentSetupDeviceByWifiBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_setup_device_by_wifi is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETUPDEVICEFINISH: {
          if ("layout/fragment_setup_device_finish_0".equals(tag)) {
            return new FragmentSetupDeviceFinishBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_setup_device_finish is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETUPDEVICEPREDISCOVERY: {
          if ("layout/fragment_setup_device_pre_discovery_0".equals(tag)) {
            return new FragmentSetupDevicePreDiscoveryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_setup_device_pre_discovery is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETUPERROR: {
          if ("layout/fragment_setup_error_0".equals(tag)) {
            return new FragmentSetupErrorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_setup_error is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSELECTDEVICE: {
          if ("layout/item_select_device_0".equals(tag)) {
            return new ItemSelectDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_select_device is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSETUPDEVICELIST: {
          if ("layout/item_setup_device_list_0".equals(tag)) {
            return new ItemSetupDeviceListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_setup_device_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMWIFILIST: {
          if ("layout/item_wifi_list_0".equals(tag)) {
            return new ItemWifiListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_wifi_list is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids missing from the table. Null tells the caller this mapper does not
    // handle the layout, so it can try another mapper, such as the one returned by
    // collectDependencies.
    return null;
  }

  /**
   * Multi-root variant: views holds the roots of one layout, and only the tag of views[0] is read.
   * Its switch has no cases, so a known layout whose first root is tagged still yields null, while
   * a known layout with an untagged first root throws.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // Guards the views[0] access below, so a null or empty array returns null instead of throwing.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Reverse of the tag check in getDataBinder: maps a tag string to its layout resource id. For
   * example, both "layout-sw600dp/activity_main_0" and "layout/activity_main_0" give
   * R.layout.activity_main, while null or unknown tags give 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The null check is needed because returning a null Integer as int would unbox it and throw
    // NullPointerException.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a binding property id to its name, using the same numbers as the BR constants, e.g. 2
   * gives "deviceList". An id with no entry gives null from SparseArray.get.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Lists the other mappers to consult alongside this one. It always holds exactly one, the base
   * adapters mapper from the AndroidX data binding library, matching the initial capacity of 1.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * A nested holder class, so its table is built on first access to sKeys rather than when
   * DataBinderMapperImpl itself loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(6);

    static {
      // Keys 0 to 4 mirror BR._all, vm, deviceList, holder and device.
      sKeys.put(0, "_all");
      sKeys.put(1, "vm");
      sKeys.put(2, "deviceList");
      sKeys.put(3, "holder");
      sKeys.put(4, "device");
    }
  }

  /**
   * Also built on first access. It holds 19 tags for 17 layouts because activity_main and
   * activity_select_destination each contribute a default and a sw600dp tag, and the initial
   * capacity matches that count.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(19);

    static {
      sKeys.put("layout-sw600dp/activity_main_0", com.ixtevio.sample.R.layout.activity_main);
      sKeys.put("layout/activity_main_0", com.ixtevio.sample.R.layout.activity_main);
      sKeys.put("layout-sw600dp/activity_select_destination_0", com.ixtevio.sample.R.layout.activity_select_destination);
      sKeys.put("layout/activity_select_destination_0", com.ixtevio.sample.R.layout.activity_select_destination);
      sKeys.put("layout/activity_shoebox_explorer_0", com.ixtevio.sample.R.layout.activity_shoebox_explorer);
      sKeys.put("layout/activity_single_image_0", com.ixtevio.sample.R.layout.activity_single_image);
      sKeys.put("layout/activity_single_image_new_0", com.ixtevio.sample.R.layout.activity_single_image_new);
      sKeys.put("layout/activity_single_image_transfer_0", com.ixtevio.sample.R.layout.activity_single_image_transfer);
      sKeys.put("layout/fragment_arc_menu_0", com.ixtevio.sample.R.layout.fragment_arc_menu);
      sKeys.put("layout/fragment_kwilt_menu_0", com.ixtevio.sample.R.layout.fragment_kwilt_menu);
      sKeys.put("layout/fragment_select_device_0", com.ixtevio.sample.R.layout.fragment_select_device);
      sKeys.put("layout/fragment_setup_congratulations_0", com.ixtevio.sample.R.layout.fragment_setup_congratulations);
      sKeys.put("layout/fragment_setup_device_by_wifi_0", com.ixtevio.sample.R.layout.fragment_setup_device_by_wifi);
      sKeys.put("layout/fragment_setup_device_finish_0", com.ixtevio.sample.R.layout.fragment_setup_device_finish);
      sKeys.put("layout/fragment_setup_device_pre_discovery_0", com.ixtevio.sample.R.layout.fragment_setup_device_pre_discovery);
      sKeys.put("layout/fragment_setup_error_0", com.ixtevio.sample.R.layout.fragment_setup_error);
      sKeys.put("layout/item_select_device_0", com.ixtevio.sample.R.layout.item_select_device);
      sKeys.put("layout/item_setup_device_list_0", com.ixtevio.sample.R.layout.item_setup_device_list);
      sKeys.put("layout/item_wifi_list_0", com.ixtevio.sample.R.layout.item_wifi_list);
    }
  }
}
