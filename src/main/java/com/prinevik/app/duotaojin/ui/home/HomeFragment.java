/*
 * Shows a vertical list of articles fetched from a web service, and sends a tap on any entry
 * either to an in-app web view or to an APK download through the hosting MainActivity.
 * onCreateView inflates the layout, sets up the RecyclerView and starts the asynchronous fetch.
 * When the JSON reply has status 1, its data array is passed on the UI thread to updateList, which
 * wraps it in a new HomeListAdapter. The adapter reads every field straight from that JSONArray at
 * bind time, so the array is the only copy of the list data. The homepage flag is only stored and
 * returned here.
 */
package com.prinevik.app.duotaojin.ui.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevik.app.duotaojin.MainActivity;
import com.prinevik.app.duotaojin.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    LinearLayout llHomeLoginBg;
    LinearLayout llHomeLoginRoot;
    RecyclerView recyclerView;

    /**
     * Starts as true and is only changed through setHomepage.
     */
    private boolean isHomepage = true;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);


        llHomeLoginBg  = root.findViewById(R.id.home_ll_login_bg);
        llHomeLoginRoot = root.findViewById(R.id.home_ll_login_root);

        recyclerView = root.findViewById(R.id.home_recycleview);

        // Vertical and not reversed, so element 0 of the JSON array is drawn at the top.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(mLinearLayoutManager);

        // This runs after recyclerView is assigned because the callback ends in updateList, which
        // sets the adapter on that field. The list stays empty until the reply arrives.
        getHomeList();

        return root;
    }

    //Webservice操作-获取首页列表
    protected void getHomeList(){
        // 创建OkHttp
        OkHttpClient okHttpClient = new OkHttpClient();
        // 创建一个Request
        final Request request = new Request.Builder()
                .url("http://app.example/home/Article/getArtList")
                .build();
        // 获取响应回调
        okHttpClient.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A network failure is only logged, and the list is left unchanged.
                Log.i("main","main-网络请求失败");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("main","main-网络请求成功");
                // OkHttp calls this on a background thread, so the body is read and parsed here
                // and views are touched only inside the Runnable posted to the UI thread.
                String responseData = response.body().string();
                try {
                    final JSONObject jsonObject = new JSONObject(responseData);
                    Log.i("main",jsonObject.toString());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // A reply whose status is not 1, or that has no data array, leaves
                                // the list as it was.
                                if(jsonObject.getInt("status")==1){
                                    updateList(jsonObject.getJSONArray("data"));
                                }
                            }catch (Exception e){
                            }
                        }
                    });
                }catch (Exception e){
                }
            }
        });
    }

    //刷新列表
    protected void updateList(JSONArray data) {
        // Every successful fetch builds a new adapter that replaces the previous one, so the whole
        // list is redrawn.
        HomeListAdapter mAdapter = new HomeListAdapter(data);
        recyclerView.setAdapter(mAdapter);
    }

    public void updateLoginStatus(boolean isLogin) {
    }

    public boolean isHomepage() {
        return isHomepage;
    }

    public void setHomepage(boolean homepage) {
        isHomepage = homepage;
    }

    /**
     * This is an inner class so that jump2Detail can reach the fragment's getActivity. It keeps
     * the JSONArray it is given as its data, not a copy.
     */
    public class HomeListAdapter extends RecyclerView.Adapter<HomeListAdapter.MyHolder> {
        private JSONArray mData;
        //定义一个构造方法，获取从activity/fragment传过来的数据
        HomeListAdapter(JSONArray list) {
            this.mData = list;
        }

        //创建ViewHolder
        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_item, parent, false);
            return new MyHolder(view);
        }

        //数据、控件绑定
        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            try{
                // Every row needs the keys title, content, tag, url_type, url, button_info and
                // thumb. A missing key throws JSONException, which skips the rest of that row's
                // bindings.
                JSONObject jsonObject = mData.getJSONObject(position);
                holder.tvTitle.setText(jsonObject.getString("title"));
                holder.tvContent.setText(jsonObject.getString("content"));

                String tagsStr = "";
                JSONArray tags = jsonObject.getJSONArray("tag");
                // Each tag is followed by a space, e.g. ["new","hot"] gives "new hot ", and an
                // empty array gives an empty label.
                for(int i=0;i<tags.length();i++){
                    tagsStr += (tags.getString(i)+" ");
                }
                holder.btnFlag.setText(tagsStr);

                final String urlType = jsonObject.getString("url_type");
                final String url = jsonObject.getString("url");
                Log.d("url",url);
                String btnInfo = jsonObject.getString("button_info");
                holder.btnGo.setText(btnInfo);

                // The button and the whole row open the same target. The final locals are captured
                // on each bind, so a recycled holder gets listeners for its current row.
                holder.btnGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jump2Detail(urlType,url);
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jump2Detail(urlType,url);
                    }
                });

                // Picasso loads the thumbnail asynchronously into the row's image view.
                Picasso.get().load(jsonObject.getString("thumb")).into(holder.imv);


            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        private void jump2Detail(String urlType,String url){
            MainActivity mainActivity = (MainActivity)getActivity();
            // Only the exact string "0" opens the web view. Any other url_type, including an empty
            // one, goes to the APK download.
            if(urlType.equals("0")){// 跳转到webview
                mainActivity.openWebView(url);
            }else{
                mainActivity.downloadApk(url);
            }
        }

        //获取数据的数量
        @Override
        public int getItemCount() {
            // The row count follows the array length directly, and this class never changes the
            // array after construction.
            return mData.length();
        }

        //自定义的ViewHolder，持有每个Item的的所有界面元素
        class MyHolder extends RecyclerView.ViewHolder {

            TextView tvContent;
            TextView tvTitle;
            ImageView imv;
            Button btnFlag;
            Button btnGo;

            public MyHolder(View itemView) {
                super(itemView);
                tvContent = itemView.findViewById(R.id.home_list_item_tv_content);
                tvTitle = itemView.findViewById(R.id.home_list_item_tv_title);
                imv = itemView.findViewById(R.id.home_list_item_imv);
                btnFlag = itemView.findViewById(R.id.home_list_item_tv_flag);
                btnGo = itemView.findViewById(R.id.home_list_item_btn_go);
            }
        }
    }
}
