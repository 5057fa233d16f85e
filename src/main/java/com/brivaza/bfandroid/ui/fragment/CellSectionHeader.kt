package com.brivaza.bfandroid.ui.fragment

/**
 * A header cell in a CellContainerFragment list; it spans the whole row.
 */
class CellSectionHeader(val label: String)
