/*
 * Reads every phone number of every device contact on a background task, shows one checkable row
 * per number in a RecyclerView, and prints the checked rows as an HTML table. onCreateView
 * inflates the layout, starts the fetch through init and wires the activity's floating button to
 * doWebViewPrint. The fetch's onPostExecute creates myAddressBookShowList and the adapter, and
 * both share that one list object. The row checkboxes and the select-all menu item write each
 * row's checked flag into it, and the print path reads those flags. Printing happens in two
 * phases: the HTML is first loaded into a WebView, and only once the page finishes does
 * createWebPrintJob start the print job and store a history row with the time and the checked
 * count through DBHelper.
 */
package com.garrilor.addressbook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrilor.addressbook.helper.DBHelper;
import com.garrilor.addressbook.utils.AddressBookShow;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AddressBookPrint  extends Fragment {

    private static final String TAG = "AddressBookPrint";
    private RecyclerView recyclerView;
    private View rootView;
    private FloatingActionButton fab;


    private WebView mWebView;
    private DBHelper helper;
    private List<AddressBookShow> myAddressBookShowList;
    private AddressBookListAdapter addressBookListAdapter;
    /**
     * Select-all toggle state. It starts true, so the first tap on the menu item unchecks every
     * row, and onPrepareOptionsMenu picks the icon from it.
     */
    private boolean isAllChecked = true;
    /**
     * Static, so it is shared by all instances of this fragment; only the one-argument constructor
     * sets it.
     */
    private static Context context;

    static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 121;
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 141;

    public AddressBookPrint(Context context){
        this.context = context;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor; this one leaves
     * context as it was.
     */
    public AddressBookPrint(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.content_addressbook,container,false);
        // Without this, the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are never called.
        setHasOptionsMenu(true);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        // Must run after recyclerView is looked up, because the task's onPostExecute sets the
        // layout manager and adapter on that field.
        init();

        //获取主界面中的悬浮按钮
        fab = getActivity().findViewById(R.id.fab);
        // The button belongs to the activity layout, not to rootView, so each onCreateView
        // replaces its click listener.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调用打印
                doWebViewPrint();
            }
        });

        return rootView;
    }

    /**
     * 初始化
     */
    public void init(){
        // Kept in a field because createWebPrintJob writes the print history through it.
        helper = new DBHelper(getActivity());

        //创建异步任务，从设备的通讯录读取联系人
        new FetchAddressbookAsyncTask().execute();
    }


    /***
     *  异步任务类，从Android系统联系人存储器读取联系人数据并显示到列表中
     */
    class FetchAddressbookAsyncTask extends AsyncTask<Void,Void, ArrayList<AddressBookShow>>{

        /**
         * Runs off the main thread. For each contact whose HAS_PHONE_NUMBER is above zero, it
         * queries the Phone table by CONTACT_ID and adds one AddressBookShow per number. A contact
         * with two numbers therefore yields two rows with the same name.
         */
        @Override
        protected ArrayList<AddressBookShow> doInBackground(Void... voids) {

            ArrayList<AddressBookShow> addressbooktmp = new ArrayList<>();

                /* 获取联系人信息*/
            ContentResolver cr = getActivity().getContentResolver();

            //所有联系人信息的集合
            Cursor cu = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // A null cursor counts as zero contacts, so the loop is skipped and an empty list is
            // returned.
            int allContactNum = cu != null ? cu.getCount() : 0;

            // Counts phone rows, not contacts: it grows once per number, so ids run 0 to n-1 in
            // output order.
            int addressId = 0;
            if (allContactNum > 0) {
                while (cu != null && cu.moveToNext()) {
                    String contactId = cu.getString(cu.getColumnIndex(ContactsContract.Contacts._ID));//获取联系人ID
                    String name = cu.getString(cu.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));//获取联系人姓名
                    int hasPhoneNum = cu.getInt(cu.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));//是否有电话号码
                    /**
                     * 如果联系人有电话号码，那么通过查询联系人ID从ContactsContract.CommonDataKinds.Phone
                     * .CONTENT_URI表中获取该联系人所有电话号码信息
                     */
                    if (hasPhoneNum > 0) {
                        //获取联系人电话
                        Cursor cuPhone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                        //循环所有电话号码
                        while (cuPhone.moveToNext()) {
                            String phone = cuPhone.getString(
                                    cuPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));



                            Log.i(TAG, "Name: " + name);    //打印名字
                            Log.i(TAG, "Phone Number: " + phone);   //打印联系电话号码

                            //封装成实体类AddressBookShow
                            AddressBookShow person = new AddressBookShow();
                            person.setAddressId(addressId);//设置ID
                            person.setAddressName(name);      //设置姓名
                            person.setAddressPhoneNum(phone);   //设置电话号码

                            //设置RecycleView Icon颜色(1～10)
                            person.setColorid(((int)(Math.random()*10))+1);
                            addressId++;
                            //添加到本地数组
                            addressbooktmp.add(person);
                        }
                        // Each contact's phone cursor is closed before the next contact is read.
                        cuPhone.close();
                    }
                    Log.i(TAG,"contactId:"+contactId);
                }

            }
            if (cu!=null){
                cu.close();
            }
            return addressbooktmp;
        }

        @Override
        protected void onPostExecute(ArrayList<AddressBookShow> addressbooktmp) {
            // Runs on the main thread, so touching recyclerView here is allowed.
            super.onPostExecute(addressbooktmp);

            Log.i(TAG,"共取到"+addressbooktmp.size()+"条数据！");

            // Until this assignment the list is null, which is why doWebViewPrint and
            // onOptionsItemSelected check for null first.
            myAddressBookShowList = new ArrayList<>();
            //将异步任务中的通讯录数据依次赋值给AddressBookPrint中的本地通讯录数据
            for(AddressBookShow addressBookShow : addressbooktmp){
                myAddressBookShowList.add(addressBookShow);
            }

            // The adapter holds this same list, so checkbox changes made through it are seen by
            // the print code.
            addressBookListAdapter = new AddressBookListAdapter(myAddressBookShowList);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(addressBookListAdapter);
        }
    }


    /**
     * 将选中的联系人生成HTML表格，加载到WebView后再调用打印
     */

    //用于网页打印的方法
    private void doWebViewPrint(){
        // Nothing to print until the task's onPostExecute has assigned the list.
        if (myAddressBookShowList == null){
            return;
        }
        //生成WebView并添加监听
        WebView webView = new WebView(getActivity());
        // Returning false from shouldOverrideUrlLoading lets the WebView load any URL itself.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView,String stringURL){
                return false;
            }
            @Override
            public void onPageFinished(WebView webView,String url){
                Log.i(TAG,"page finished loading " + url);
                // The print adapter is created only after the page has loaded, so the table is
                // rendered before it is printed.
                createWebPrintJob(webView);
                // Drops the field reference once the job has been handed off.
                mWebView = null;
            }
        });

        // The iterator only controls how many times the loop runs; rows are read by index i-1.
        Iterator it = myAddressBookShowList.iterator();
        Log.i(TAG,"***************************");
        int i = 0;


        StringBuilder content = new StringBuilder();
        content.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");

        content.append("</head><body><table border=\"\" cellspacing=\"0\" align=\"center\">");

        content.append("<tr><th align=\"center\">ID</th><th align=\"center\">NAME</th>");

        content.append("<th align=\"center\">TELEPHONE NUMBER</th></tr>");


        //k为打印表格中的序号，只对选中的联系人计数
        int k = 1;
        // i counts every row, while k counts only the checked ones, so with rows checked,
        // unchecked and checked, the table shows numbers 1 and 2 while i runs 1 to 3.
        while (it.hasNext()){
            i++;
            Log.i(TAG,"第"+i+"个联系人："+myAddressBookShowList.get(i-1).getAddressName()+","+myAddressBookShowList.get(i-1).getAddressPhoneNum()+","+myAddressBookShowList.get(i-1).isAddressIsChecked());

            if (myAddressBookShowList.get(i-1).isAddressIsChecked()){
                content.append("<tr>");

                content.append("<td align=\"center\">"+k+"</td>");
                // htmlEncode escapes markup characters so names print as text; String.valueOf
                // turns a null name into the text "null".
                content.append("<td align=\"center\">"+TextUtils.htmlEncode(String.valueOf(myAddressBookShowList.get(i-1).getAddressName()))+"</td>");
                content.append("<td align=\"center\">"+TextUtils.htmlEncode(String.valueOf(myAddressBookShowList.get(i-1).getAddressPhoneNum()))+"</td>");

                content.append("</tr>");

                k++;
            }

            it.next();
        }

        content.append("</table></body></html>");
        // Loading is asynchronous; onPageFinished fires later and starts the print job.
        webView.loadDataWithBaseURL(null,content.toString(),"text/HTML", "UTF-8", null);
        // Keeps the loading WebView reachable through a field until onPageFinished clears it.
        mWebView = webView;
    }

    //创建一个打印任务
    private void createWebPrintJob(WebView webView){
        // Uses the activity's print service, so the fragment must still be attached when the page
        // finishes.
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // Opens the system print flow with default attributes, using the WebView's rendered page
        // as content.
        printManager.print(jobName,printAdapter, new PrintAttributes.Builder().build());

        // Counts the rows that are checked at this moment; if no check changed during loading,
        // this matches the rows in the table.
        Iterator it = myAddressBookShowList.iterator();
        //记录一共打印了多少条联系人
        int printCount = 0;
        int k = 0;
        while (it.hasNext()){
            if (myAddressBookShowList.get(k).isAddressIsChecked())
                printCount++;
            it.next();
            k++;
        }
        Log.i(TAG,"被选择打印的联系人信息条数："+printCount);

        // The history entry is written as soon as the job is handed to the system.
        helper.addPrintHistory(getCurrentTime(),printCount);




    }



    // 利用StringBuilder类将个人通讯录界面转成HTML格式
    // 该方法只是用于测试
    private void addressBookLogout(){
        // Builds a table of every row, whatever its checked flag, numbered by position from 1.
        StringBuilder stringBuilder = new StringBuilder();

        Iterator it = myAddressBookShowList.iterator();
        //测试是否正常获取回当前的通讯录信息
        Log.i(TAG,"***************************");
        int i = 0;

        //使用StringBuilder类生成表格的方法
        stringBuilder.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");

        stringBuilder.append("</head><body><table border=\"\" cellspacing=\"0\" align=\"center\">");

        stringBuilder.append("<tr><th align=\"center\">ID</th><th align=\"center\">NAME</th>");

        stringBuilder.append("<th align=\"center\">TELEPHONE NUMBER</th></tr>");

        while (it.hasNext()){
            i++;
            Log.i(TAG,"第"+i+"个联系人："+myAddressBookShowList.get(i-1).getAddressName()+","+myAddressBookShowList.get(i-1).getAddressPhoneNum()+","+myAddressBookShowList.get(i-1).isAddressIsChecked());

            stringBuilder.append("<tr>");

            stringBuilder.append("<td align=\"center\">"+i+"</td>");
            stringBuilder.append("<td align=\"center\">"+myAddressBookShowList.get(i-1).getAddressName()+"</td>");
            stringBuilder.append("<td align=\"center\">"+myAddressBookShowList.get(i-1).getAddressPhoneNum()+"</td>");

            stringBuilder.append("</tr>");

            it.next();
        }

        stringBuilder.append("</table></body></html>");

    }

    // 时间格式化
    // 返回当前系统时间，用于记录每一条打印记录的时间
    private String getCurrentTime(){
        // Four-digit year, two-digit month and day, each followed by its Chinese unit character,
        // then 24-hour time.
        DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        String systemTime = dateFormat.format(new Date(System.currentTimeMillis()));
        Log.i(TAG,systemTime);

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; this value is only logged.
        Log.i(TAG,"当前时间："+calendar.get(Calendar.YEAR)+"年"+(calendar.get(Calendar.MONTH)+1)+"月"+calendar.get(Calendar.DATE) + "日");

        return systemTime;
    }



    /**
     * Binds rows of the fragment's shared list and writes checkbox changes straight back into it.
     */
    private class AddressBookListAdapter extends RecyclerView.Adapter<AddressBookListAdapter.ViewHolder>{

        private List<AddressBookShow> addressBookShowList;

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View addressBookItemView;
            ImageView addressBookIcon;
            TextView addressNameTextView;
            TextView addressPhoneNumTextView;
            CheckBox addressCheckBox;

            public ViewHolder(View view){
                super(view);
                //addressBookItemView is the root layout of the list item
                addressBookItemView = view;
                addressBookIcon = view.findViewById(R.id.addressBookIcon);
                addressNameTextView = view.findViewById(R.id.addressNameTextView);
                addressPhoneNumTextView = view.findViewById(R.id.addressPhoneNumTextView);
                addressCheckBox = view.findViewById(R.id.addressCheckBox);
            }

            @Override
            public void onClick(View v) {


            }
        }

        public AddressBookListAdapter(List<AddressBookShow> addressBookShowList){
            this.addressBookShowList = addressBookShowList;
        }

        // 创建ViewHolder实例并返回
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item,parent,false);
            // Listeners are attached once per holder here, not per bind, so they must look up the
            // position each time they fire.
            final ViewHolder holder = new ViewHolder(view);

            //为对应视图一元素注册监听器
            holder.addressBookItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });


            //为Checkbox添加点击效果
            holder.addressCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Read when the change fires, not when the holder is created, because a
                    // recycled holder shows different positions over time.
                    int position = holder.getAdapterPosition();

                    Log.i(TAG,"CheckBox状态改变！当前位置："+position);
                    Log.i(TAG,"addressBookShowList中当前项的选中状态值："+addressBookShowList.get(position).isAddressIsChecked());
                    Log.i(TAG,"当前的isChecked值："+isChecked);


                    // Stores the flag that doWebViewPrint and createWebPrintJob later read for
                    // this row.
                    addressBookShowList.get(position).setAddressIsChecked(isChecked);

                }
            });




            return holder;
        }

        // 对RecyclerView子项数据进行赋值，会在每个视图子项被滚动到屏幕内时执行
        // 获取当前项的实例，设置图片和文字（设置TextView等）
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Called each time a row scrolls into view, possibly on a recycled holder.
            AddressBookShow addressBookShow = addressBookShowList.get(position);
            holder.addressNameTextView.setText(addressBookShow.getAddressName());
            holder.addressPhoneNumTextView.setText(addressBookShow.getAddressPhoneNum());

            //设置ImageView的颜色
            switch (addressBookShow.getColorid()){
                case 1:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor1));
                    break;
                case 2:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor2));
                    break;
                case 3:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor3));
                    break;
                case 4:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor4));
                    break;
                case 5:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor5));
                    break;
                case 6:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor6));
                    break;
                case 7:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor7));
                    break;
                case 8:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor8));
                    break;
                case 9:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor9));
                    break;
                case 10:
                    holder.addressBookIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.imageviewColor10));
                    break;
            }


            //根据数据中的选中状态设置Checkbox
            if (addressBookShow.isAddressIsChecked()){
                holder.addressCheckBox.setChecked(true);
            }else{
                holder.addressCheckBox.setChecked(false);
            }


        }

        // 返回列表项的数目
        public int getItemCount() {
            // Zero until a list with rows is passed in; the task always passes a non-null list.
            return addressBookShowList.size();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the check_circle item that onPrepareOptionsMenu and onOptionsItemSelected handle.
        inflater.inflate(R.menu.menu_addressbook_print,menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    //根据全选状态切换菜单图标，点击响应在onOptionsItemSelected中实现
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Picks between two drawables from isAllChecked; it runs again after
        // invalidateOptionsMenu.
        MenuItem menuItem = menu.findItem(R.id.check_circle);
        if (!isAllChecked){
            menuItem.setIcon(getResources().getDrawable(R.drawable.baseline_check_circle_white_48dp));
        }else{
            menuItem.setIcon(getResources().getDrawable(R.drawable.baseline_check_circle_outline_white_48dp));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Before the task's onPostExecute assigns the list, the tap changes nothing.
        if (id == R.id.check_circle && myAddressBookShowList != null) {
            Log.i(TAG,"check_circle被点击了一次！");

            // Flips the toggle first, then the loop below applies the new value to every row.
            if (isAllChecked){
                //如果当前状态为全选，点击后取消选择所有联系人
                isAllChecked = false;
            } else {
                //如果当前状态为非全选，点击后要选择所有联系人
                isAllChecked = true;
            }

            int i= 0;
            Iterator it = myAddressBookShowList.iterator();
            while (it.hasNext()){
                i++;
                Log.i(TAG,"第"+i+"个联系人："+myAddressBookShowList.get(i-1).getAddressName());

                myAddressBookShowList.get(i-1).setAddressIsChecked(isAllChecked);
                it.next();
            }

            // Rebinds the rows on screen so their checkboxes show the new flags.
            addressBookListAdapter.notifyDataSetChanged();
            // Prepares the menu again, so onPrepareOptionsMenu switches the icon.
            getActivity().invalidateOptionsMenu();
        }
        // Returns the superclass result even after handling check_circle, so the tap is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
