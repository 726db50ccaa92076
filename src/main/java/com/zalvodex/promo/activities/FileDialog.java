package com.zalvodex.promo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvodex.promo.R;

import java.io.File;
import java.util.Arrays;

import unnamed.StringDecoder;

/**
 * Lists the files of the start path under the given title. A folder opens in place; a file ends
 * the dialog with RESULT_OK and its path under RESULT_PATH.
 */
public class FileDialog extends AppCompatActivity
{
	public static final String RESULT_PATH = "RESULT_PATH";
	private ArrayAdapter<String> adapter;
	private File folder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog);
		// The extras that BaseActivity.openFileDialog writes, under the same ids
		setTitle(getIntent().getStringExtra(StringDecoder.decode(-29514770230013L)));
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.file_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> open(new File(folder, adapter.getItem(position))));
		open(new File(getIntent().getStringExtra(StringDecoder.decode(-29235597355773L))));
	}

	private void open(File file)
	{
		if (!file.isDirectory())
		{
			setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, file.getAbsolutePath()));
			finish();
			return;
		}
		folder = file;
		String[] names = file.list();
		adapter.clear();
		if (names != null)
		{
			Arrays.sort(names);
			adapter.addAll(names);
		}
	}
}
