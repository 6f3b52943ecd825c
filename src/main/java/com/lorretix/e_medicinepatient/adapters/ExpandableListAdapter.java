/*
 * Backs an expandable list whose groups are header strings and whose children are counsellors.
 * Each header in _listDataHeader is the key into _listDataChild, so group position p resolves to
 * the list stored under the p-th header. Child rows show the counsellor's doctor name and group
 * rows show the header in bold. Both kinds of row view are reused when the list passes one back.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.counselling.Counsellor;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader;
    /**
     * Must hold an entry for every header; a missing key makes get return null, and the child
     * lookups below then throw.
     */
    private HashMap<String, List<Counsellor>> _listDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<Counsellor>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the position to a header, the header to its counsellor list, then applies the
        // child index to that list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions within the group, matching hasStableIds returning false: they
        // change whenever the lists change.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final Counsellor counsellor = (Counsellor) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout's root layout parameters are ignored.
            convertView = infalInflater.inflate(R.layout.sub_list, null);
        }

        TextView txtListChild = convertView
                .findViewById(R.id.lblListItem);
        txtListChild.setText(counsellor.getDoctorName());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If no inflater is available, convertView stays null, the text step is skipped and
            // null is returned.
            if (infalInflater != null) {
                convertView = infalInflater.inflate(R.layout.header_list, null);
            }
        }
        if (convertView != null) {
            TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected, so child click listeners receive taps.
        return true;
    }
}
