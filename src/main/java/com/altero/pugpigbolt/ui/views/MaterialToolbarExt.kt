package com.altero.pugpigbolt.ui.views

import android.app.Activity
import android.graphics.Typeface
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import androidx.navigation.NavController

/** Shows a back icon that navigates up, or leaves the activity from its first screen. */
fun MaterialToolbar.setUpWithNavController(navController: NavController) {
    setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
    setNavigationOnClickListener {
        if (!navController.navigateUp()) (context as? Activity)?.finish()
    }
}

/** Sets the title, shown in font. */
fun MaterialToolbar.setTitle(title: String, font: Typeface?) {
    setTitle(title)
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child is TextView && child.text.toString() == title) child.typeface = font
    }
}
