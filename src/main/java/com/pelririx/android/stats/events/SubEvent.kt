package com.pelririx.android.stats.events

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A subscription order id with the number of renewals seen for it.
 */
@Entity
data class SubEvent(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "order_id") val orderId: String,
    @ColumnInfo(name = "renew_count") val renewCount: Int,
)
