/*
 * Builds a test-settings screen that reads games, channels and servers from a raw XML resource,
 * shows them in spinners and stores the chosen values in preferences. initView inflates the layout
 * once, calls getDataFromXml to fill the three row lists, then initAdapter turns each list into
 * display strings via getList and attaches selection listeners. The listeners copy the picked name
 * and its matching id into the fields game, appId, channel, channelId and server. save reads those
 * fields when the save button is clicked. MyAdapter renders every closed spinner row and dropdown
 * entry with the same item layout.
 */
package cn.selrilor.sdk.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.PreferenceUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.utils.XMLHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SettingFragment extends HucnFragment implements View.OnClickListener{
    public static final String TAG = SettingFragment.class.getName();
    /**
     * Cached root view; once it is set, later initView calls skip inflation, XML loading and
     * adapter setup.
     */
    private View view;
    private Button saveBtn;
    /**
     * Rows loaded by getDataFromXml, one map per entry; each list stays null if loading throws
     * before its assignment.
     */
    private List<Map<String, String>> games;
    private List<Map<String, String>> channels;
    private List<Map<String, String>> servers;

    private Spinner gameSpinner;
    private Spinner appIdSpinner;
    private Spinner channelSpinner;
    private Spinner serverSpinner;
    /**
     * Current selections, written by the spinner listeners and read by save; each is null until
     * its spinner reports a selection.
     */
    private String game;
    private String appId;
    private String channel;
    private String channelId;
    private String server;
    @Override
    protected View initView() {
        // Only the first call builds the view, and getDataFromXml must run before initAdapter
        // because the adapters are built from the lists it fills.
        if(view ==null){
            view = inflater.inflate(RP.layout(getMainActivity(), "hucn_setting_layout"), null);
            gameSpinner = (Spinner) view.findViewById(RP.id(getMainActivity(), "hucn_games_tv"));
            appIdSpinner = (Spinner) view.findViewById(RP.id(getMainActivity(), "hucn_appid_tv"));
            channelSpinner = (Spinner) view.findViewById(RP.id(getMainActivity(), "hucn_channel_tv"));
            serverSpinner = (Spinner) view.findViewById(RP.id(getMainActivity(), "hucn_server_tv"));
            saveBtn = (Button) view.findViewById(RP.id(getMainActivity(), "hucn_save_btn"));
            saveBtn.setOnClickListener(this);
            getDataFromXml();
            initAdapter();
        }

        // Runs on every call, outside the cache check; passing this fragment as the click listener
        // is what lets onClick finish the activity for the hucn_left_btn view.
        setTitleLayout("测试设置", RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
        return view;
    }

    @Override
    protected String setTag() {
        return TAG;
    }

    private void initAdapter(){
        // Id lists come from the same maps in the same order as the name lists, so one spinner
        // position indexes both; this holds only while every entry has both keys, since getList
        // skips maps lacking the key.
        final List<String> appids = getList(games, "appId");
        final List<String> channelIds = getList(channels, "id");
        gameSpinner.setAdapter(new MyAdapter(getMainActivity(), getList(games, "name")));
        channelSpinner.setAdapter(new MyAdapter(getMainActivity(), getList(channels, "name")));
        // Server entries show the host value itself, so the selected text is exactly what save
        // stores, with no separate id list.
        serverSpinner.setAdapter(new MyAdapter(getMainActivity(), getList(servers, "host")));

        gameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the string, so toString yields the shown name; the app id is
                // read from the parallel list at the same position.
                game = parent.getItemAtPosition(position).toString();
                appId = appids.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        appIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                channel = parent.getItemAtPosition(position).toString();
                // Channel name and id are taken at the same position from their parallel lists.
                channelId = channelIds.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                server = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void getDataFromXml(){
        try {
            // XMLHelper is opened on the raw resource before the three queries and closed in
            // finally, so it is released both on success and after any caught error.
            XMLHelper.init(getMainActivity(), "hucnsetting", "raw");
            games = XMLHelper.getList("games/game");
            channels = XMLHelper.getList("channels/channel");
            servers = XMLHelper.getList("servers/server");
        } catch (ParserConfigurationException e) {
            // Failures are only printed, so the screen still opens with whatever lists were
            // assigned before the error.
            e.printStackTrace();
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            XMLHelper.close();
        }
    }

    /**
     * Collects, in row order, the value stored under key in each map; a map without that key adds
     * nothing, so the result can be shorter than data. Example: rows {name=A, appId=1} and
     * {name=B} with key appId give [1].
     */
    private List<String> getList(List<Map<String, String>> data, String key){
        List<String> list = new ArrayList<String>();
        for (int i =0; i < data.size(); i++){
            Map<String, String> map = data.get(i);
            for (Map.Entry<String, String> entry : map.entrySet()){
                // Keys in a map are unique, so each row adds at most one value.
                if(entry.getKey().equals(key)){
                    list.add(entry.getValue());
                }
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        // RP resolves ids by resource name at runtime, so the clicked view's id is compared
        // against resolved values rather than constants.
        if(v.getId() == RP.id(getMainActivity(), "hucn_left_btn")){
            getMainActivity().finish();
        }else if(v.getId() == RP.id(getMainActivity(), "hucn_save_btn")){
            save();
        }
    }

    /**
     * Each value is written under a key equal to its field name only when non-empty, so a missing
     * selection keeps whatever was stored before; the log line and success toast run no matter how
     * many values were written.
     */
    private void save(){
        if(!TextUtils.isEmpty(game)){
            PreferenceUtils.getInstance().SetSettingString("game", game);
        }
        if(!TextUtils.isEmpty(appId)){
            PreferenceUtils.getInstance().SetSettingString("appId", appId);
        }
        if(!TextUtils.isEmpty(channel)){
            PreferenceUtils.getInstance().SetSettingString("channel", channel);
        }
        if(!TextUtils.isEmpty(channelId)){
            PreferenceUtils.getInstance().SetSettingString("channelId", channelId);
        }
        if(!TextUtils.isEmpty(server)){
            PreferenceUtils.getInstance().SetSettingString("server", server);
        }

        L.i(server+" "+appId+"  "+channel+"  "+channelId);
        ToastUtil.showMessage(getMainActivity(), "保存成功");
    }

    /**
     * Renders a list of strings; BaseAdapter's default getDropDownView calls getView, so the
     * closed spinner and its dropdown show the same row.
     */
    private class MyAdapter extends BaseAdapter {
        private List<String> list;
        private Context context;
        public MyAdapter(Context pContext, List<String> pList){
            list = pList;
            context = pContext;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the selection listeners rely on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, ignoring convertView; the delete control in the
            // item layout is hidden, and the row gets a white background and the text color
            // resource.
            convertView = inflater.inflate(RP.layout(context, "hucn_spinner_layout"), null);
            convertView.findViewById(RP.id(context, "hucn_user_del")).setVisibility(View.GONE);
            TextView name = (TextView) convertView.findViewById(RP.id(context, "hucn_user_account_tv"));
            name.setText(list.get(position));
            convertView.setBackgroundResource(RP.drawable(context, "hucn_white"));
            name.setTextColor(context.getResources().getColor(RP.color(context, "hucn_text_color")));
            return convertView;
        }
    }
}
