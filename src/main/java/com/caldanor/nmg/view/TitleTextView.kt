/*
 * Keeps SimplePagerTitleView's select and deselect behaviour, then swaps the typeface: bold for
 * the selected title, regular for the others.
 */
package com.caldanor.nmg.view

import android.content.Context
import android.graphics.Typeface

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView

/**
 * 资讯分类的标签文字：选中的标签加粗。
 */
class TitleTextView(context: Context) : SimplePagerTitleView(context) {

    override fun onSelected(index: Int, totalCount: Int) {
        super.onSelected(index, totalCount)
        typeface = Typeface.DEFAULT_BOLD
    }

    override fun onDeselected(index: Int, totalCount: Int) {
        super.onDeselected(index, totalCount)
        typeface = Typeface.DEFAULT
    }
}
