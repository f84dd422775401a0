/*
 * Marker interface for views, typed by their presenter.
 */
package com.ralreza.prototype

interface BaseView<T>//VIEW
