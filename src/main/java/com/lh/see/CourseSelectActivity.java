/*
 * Lists the course files that WDBInstaller finds and shows each one's description and word counts,
 * which WDB reads after loading that course. Tapping a row or the cancel button closes the screen
 * and hands the chosen file name, or null, back to the caller in the "CourseFileName" extra. The
 * course list is filled before the UI is built, and the adapter reads it directly. The cancel
 * button is hidden when no default course is stored in the "lh.see" preferences.
 */
package com.lh.see;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lh.see.wdb.WDB;
import com.lh.see.wdb.WDBInstaller;

import java.util.ArrayList;
import java.util.List;

public class CourseSelectActivity extends Activity {
	private ListView mLVCourseList;
	private List<Course> mCourses = new ArrayList<Course>();

	/**
	 * Uses startActivityForResult so the caller gets the "CourseFileName" extra back under reqid.
	 */
	public static void startActivity(Activity a,int reqid) {
		Intent it=new Intent(a, CourseSelectActivity.class);
		a.startActivityForResult(it, reqid);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadCourses runs before initUI, so the adapter is attached to an already full list and
		// needs no notifyDataSetChanged.
		loadCourses();
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.act_course_select);
		mLVCourseList = (ListView) this.findViewById(R.id.cs_courselist);
		mLVCourseList.setAdapter(new CourseListAdapter());

		mLVCourseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Course c = mCourses.get(position);
				onCourseSelected(c.filename);
			}
		});
		// With no saved default course, cancel is made INVISIBLE (it keeps its layout space), so
		// the user has to pick a course.
		if (getDefaultCourseFileName() == null)
			this.findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCourseSelected(null) ;
			}
		})  ;

	}

	private void loadCourses() {
		List<String> sl = WDBInstaller.getCourseFiles(this);
		String dir = WDBInstaller.getWDBdir(this);
		for (String s : sl) {
			// The word-count calls below take no path, so they depend on this call having loaded
			// course dir + s first.
			WDB.Course_loadCou(dir + s);
			Course c = new Course();
			c.desc = WDB.Course_getDesc(dir + s);
			c.filename = s;
			// Learned equals total minus remaining; for example, 500 total with 320 remaining
			// gives 180 learned.
			c.learnedNum = WDB.Course_getTotalCouWordNum()
					- WDB.Course_getRemainCouWordNum();
			c.totalNum = WDB.Course_getTotalCouWordNum();
			mCourses.add(c);
		}
	}

	/**
	 * Row data for one course; filename is relative to the WDB directory, because loadCourses
	 * joins dir + s.
	 */
	class Course {
		public String filename;
		public String desc;
		public int totalNum;
		public int learnedNum;
	}

	class CourseListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCourses.size();
		}

		@Override
		public Object getItem(int position) {
			return mCourses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class SubViews {
			TextView coursename;
			TextView courseinfo;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubViews h;
			View v = convertView;
			// Inflates and caches the two TextViews in the tag only for new rows; recycled rows
			// reuse the cached holder.
			if (v == null) {
				h = new SubViews();
				v = LayoutInflater.from(CourseSelectActivity.this).inflate(
						R.layout.item_course, null);
				h.coursename = (TextView) v.findViewById(R.id.ic_coursename);
				h.courseinfo = (TextView) v.findViewById(R.id.ic_courseinfo);
				v.setTag(h);
			} else
				h = (SubViews) v.getTag();
			Course c = mCourses.get(position);
			h.coursename.setText(c.desc);
			h.courseinfo.setText("共有：" + c.totalNum + "个  已学习：" + c.learnedNum
					+ "个");
			return v;
		}

	}

	/**
	 * A picked course and cancel both return RESULT_CANCELED, so the caller has to tell them apart
	 * by the extra (null means cancel).
	 */
	private void onCourseSelected(String filename) {
		Intent i = new Intent();
		i.putExtra("CourseFileName", filename);
		setResult(RESULT_CANCELED, i);
		finish();
	}

	/**
	 * Returns null when "DefaultCourseFileName" has never been stored in the private "lh.see"
	 * preferences.
	 */
	private String getDefaultCourseFileName() {
		SharedPreferences sp = getSharedPreferences("lh.see", MODE_PRIVATE);
		return sp.getString("DefaultCourseFileName", null);
	}

}
