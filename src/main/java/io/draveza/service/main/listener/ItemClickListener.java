package io.draveza.service.main.listener;

import android.widget.AdapterView;

/**
 * Declares nothing new; implementers supply onItemClick from AdapterView.OnItemClickListener.
 */
public interface ItemClickListener extends AdapterView.OnItemClickListener
{
}
