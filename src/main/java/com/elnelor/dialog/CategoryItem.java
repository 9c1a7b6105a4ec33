/*
 * Holds one row shown by CategoryList: title, category text, and the lesson id passed on when
 * tapped.
 */
package com.elnelor.dialog;

class CategoryItem {
	String title;
	String category;
	int lessonId;
	int order;
}
