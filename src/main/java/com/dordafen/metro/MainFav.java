/*
 * Lists the stored favourites through FavoritesAdapter. The empty-state view is shown only when
 * the favourites object has no entries.
 */
package com.dordafen.metro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.metro.hamburg.R;

// Favourite routes, newest first; a tap returns the favourite's key as "fav" (FavoritesAdapter), leaving returns "".
public class MainFav extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fav);
        setTitle(R.string.fav_title);
        // The result is set before anything else, so backing out still delivers RESULT_OK with an
        // empty fav value.
        setResult(RESULT_OK, new Intent().putExtra("fav", ""));

        RecyclerView list = (RecyclerView) findViewById(R.id.fav_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new FavoritesAdapter(this));
        findViewById(R.id.fav_empty).setVisibility(MyApplication.favorites.length() == 0 ? View.VISIBLE : View.GONE);
    }
}
