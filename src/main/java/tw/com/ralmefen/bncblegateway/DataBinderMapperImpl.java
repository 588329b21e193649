/*
 * Maps layout resource ids to generated binding classes for three list-item layouts, and maps
 * property ids and layout tags back to names and ids. A layout id is first turned into a local
 * constant through a sparse table. The root view's tag is then checked against the expected tag
 * before the matching binding is built. Lookups that miss return null or 0, and the base adapters
 * mapper is listed as the one dependency.
 */
package tw.com.ralmefen.bncblegateway;

import android.databinding.DataBinderMapper;

import tw.com.ralmefen.bncblegateway.databinding.ItemBltcNewLightAllBindingImpl;
import tw.com.ralmefen.bncblegateway.databinding.ItemBltcNewLightUpdateBindingImpl;
import tw.com.ralmefen.bncblegateway.databinding.ItemGatewayBindingListBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ITEMBLTCNEWLIGHTALL = 1;
  private static final int LAYOUT_ITEMBLTCNEWLIGHTUPDATE = 2;
  private static final int LAYOUT_ITEMGATEWAYBINDINGLIST = 3;
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means
   * the layout is not one of these three.
   */
  private static final android.util.SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new android.util.SparseIntArray(3);
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_bltc_new_light_all, LAYOUT_ITEMBLTCNEWLIGHTALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_bltc_new_light_update, LAYOUT_ITEMBLTCNEWLIGHTUPDATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_gateway_binding_list, LAYOUT_ITEMGATEWAYBINDINGLIST);
  }
  @Override
  public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent component, android.view.View view, int layoutId) {
    // For example, R.layout.item_bltc_new_light_update gives 2, while an unrelated layout id gives
    // 0 and falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A missing tag on a known layout is an error, not a miss, because the tag is needed to pick
      // and verify the binding.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ITEMBLTCNEWLIGHTALL: {
          if ("layout/item_bltc_new_light_all_0".equals(tag)) {
            return new ItemBltcNewLightAllBindingImpl(component, view);
          }
          // A known layout whose tag is not its "_0" variant is rejected, and the received tag is
          // put in the message.
          throw new IllegalArgumentException("The tag for item_bltc_new_light_all is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMBLTCNEWLIGHTUPDATE: {
          if ("layout/item_bltc_new_light_update_0".equals(tag)) {
            return new ItemBltcNewLightUpdateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_bltc_new_light_update is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMGATEWAYBINDINGLIST: {
          if ("layout/item_gateway_binding_list_0".equals(tag)) {
            return new ItemGatewayBindingListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_gateway_binding_list is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent component, android.view.View[] views, int layoutId) {
    // None of the three layouts builds a binding from several root views, so once the checks pass
    // this variant still returns null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 before the lookup, and unknown tags also give 0 because the map returns
    // null for them.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids outside 0 to 26 return null, as SparseArray.get does for a missing key.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public java.util.List<DataBinderMapper> collectDependencies() {
    // The list holds only the base adapters mapper, so lookups can also reach the bindings it
    // knows.
    java.util.ArrayList<DataBinderMapper> result = new java.util.ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Entries 0 through 26 mirror the BR constants, so id 8 converts to "mac".
     */
    static final android.util.SparseArray<String> sKeys = new android.util.SparseArray<String>(28);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "nodeName");
      sKeys.put(2, "onLongClickListener");
      sKeys.put(3, "power_resId");
      sKeys.put(4, "showProgress");
      sKeys.put(5, "rec_resId");
      sKeys.put(6, "event_visibility");
      sKeys.put(7, "deviceName");
      sKeys.put(8, "mac");
      sKeys.put(9, "view");
      sKeys.put(10, "bt");
      sKeys.put(11, "is_show_remove");
      sKeys.put(12, "updateEnable");
      sKeys.put(13, "event");
      sKeys.put(14, "wifi_resId");
      sKeys.put(15, "rec_visibility");
      sKeys.put(16, "selected");
      sKeys.put(17, "rssi");
      sKeys.put(18, "bt_visibility");
      sKeys.put(19, "onClickListener");
      sKeys.put(20, "version");
      sKeys.put(21, "scanExist");
      sKeys.put(22, "light");
      sKeys.put(23, "name");
      sKeys.put(24, "progress");
      sKeys.put(25, "did");
      sKeys.put(26, "gateway");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * This is the reverse of the tag check in getDataBinder: each expected tag maps back to its
     * layout resource id.
     */
    static final java.util.HashMap<String, Integer> sKeys = new java.util.HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/item_bltc_new_light_all_0", tw.com.ralmefen.bncblegateway.R.layout.item_bltc_new_light_all);
      sKeys.put("layout/item_bltc_new_light_update_0", tw.com.ralmefen.bncblegateway.R.layout.item_bltc_new_light_update);
      sKeys.put("layout/item_gateway_binding_list_0", tw.com.ralmefen.bncblegateway.R.layout.item_gateway_binding_list);
    }
  }
}
