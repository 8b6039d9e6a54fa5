/*
 * Two orders for listings: by nearness or alphabetically.
 */
package com.cytalio.fragment;

enum ListingSort {
	Nearby, Alphabetical
}
