/*
 * Binds the add-product screen to the activity: a submitted product goes to activity.addProduct,
 * and going back pops this entry off the back stack.
 */
package com.zalnetix.posapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalnetix.posapp.data.Product
import com.zalnetix.posapp.ui.AddProductScreen

@Composable
fun AnimatedContentScope.AddProductRoute(
    activity: MainActivity,
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    // The add callback itself does not navigate, so the screen stays open after a product is
    // added.
    AddProductScreen(
        activity = activity,
        onAddProduct = { product: Product ->
            activity.addProduct(product)
        },
        onBack = { navController.popBackStack() }
    )
}
