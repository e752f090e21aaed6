/*
 * A stateIndex byte, fixed at construction, picks a branch in every override of this subclass of
 * s. Indices 0 to 13 each have their own case, and 14 shares the else case with every other byte
 * value. p and n turn the index into a number and a lowercase code. b turns the index plus an
 * option id into a field label. The Boolean overrides o, q, l, s and v decide per index whether a
 * call reaches the superclass at all. j and i skip the superclass for chosen indices: they write a
 * 1-or-2 value both through h and into e_2 cast to USRegulationData, and since nothing here
 * changes stateIndex, one instance takes the same branch on every call.
 */
package unnamed

import com.google.firebase.datastorage.e
import com.google.firebase.messaging.s
import com.inmobi.cmp.core.model.mspa.USRegulationData

class UsStateRegulation(@JvmField val stateIndex: Byte) : s(18) {

    /**
     * Maps each index to a distinct Int, and the fifteen results cover 8 through 22 with no
     * repeats. For example, index 3 yields 17 and index 13 yields 11, while index 14 and any byte
     * outside 0 to 13 fall to the else case and give 9.
     */
    override fun p(): Int = when (stateIndex) {
        0.toByte() -> 8
        1.toByte() -> 10
        2.toByte() -> 12
        3.toByte() -> 17
        4.toByte() -> 13
        5.toByte() -> 18
        6.toByte() -> 14
        7.toByte() -> 19
        8.toByte() -> 20
        9.toByte() -> 21
        10.toByte() -> 15
        11.toByte() -> 22
        12.toByte() -> 16
        13.toByte() -> 11
        else -> 9
    }

    /**
     * Returns a four-letter code starting with us, one per index, in the same order of cases as p.
     * Index 5 yields usia, while index 14 and any negative or larger byte yield usva.
     */
    override fun n(): String = when (stateIndex) {
        0.toByte() -> "usca"
        1.toByte() -> "usco"
        2.toByte() -> "usct"
        3.toByte() -> "usde"
        4.toByte() -> "usfl"
        5.toByte() -> "usia"
        6.toByte() -> "usmt"
        7.toByte() -> "usne"
        8.toByte() -> "usnh"
        9.toByte() -> "usnj"
        10.toByte() -> "usor"
        11.toByte() -> "ustn"
        12.toByte() -> "ustx"
        13.toByte() -> "usut"
        else -> "usva"
    }

    /**
     * Finds the label in two steps. First stateIndex picks one of fifteen tables, then the result
     * of ConsentCodeMapper.ordinal(optId) picks the entry, and any ordinal a table does not list
     * returns an empty string. Every table agrees on ordinals 1, 7, 10, 11, 13, 14 and 15, so the
     * tables differ only on ordinals 0, 2, 3, 4, 5, 6, 8, 9 and 12.
     */
    override fun b(optId: Int): String {
        when (stateIndex) {
            0.toByte() -> {
                // An optId of 0 never reaches the mapper but throws NullPointerException, and the
                // same guard opens every branch below.
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    2 -> "SharingOptOutNotice"
                    5 -> "SensitiveDataLimitUseNotice"
                    7 -> "SaleOptOut"
                    8 -> "SharingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "PersonalDataConsents"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            // Same entries as the index 2 table and the else table, with no entry for ordinal 12,
            // so looking up 12 here returns an empty string.
            1.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    0 -> "SharingNotice"
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            // Entry for entry the same table as index 1, yet written out separately, so an edit to
            // one does not carry over to the other.
            2.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    0 -> "SharingNotice"
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            // Indices 3, 4 and 7 through 12 share this exact table, including 12 mapped to
            // AdditionalDataProcessingConsent. Together with index 6, these are the indices whose
            // j override calls setAdditionalProcessingDataConsent directly.
            3.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    6 -> "ProcessingNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "AdditionalDataProcessingConsent"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            4.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    6 -> "ProcessingNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "AdditionalDataProcessingConsent"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            // Differs from the index 3 table in two ways: it adds ordinal 4 as
            // SensitiveDataOptOutNotice and has no entry for 12, so ordinal 12 returns an empty
            // string here.
            5.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    4 -> "SensitiveDataOptOutNotice"
                    6 -> "ProcessingNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            // The index 1 table plus ordinal 12 as AdditionalDataProcessingConsent. Index 6 also
            // takes the local path in j rather than super.j.
            6.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    0 -> "SharingNotice"
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "AdditionalDataProcessingConsent"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            7.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    6 -> "ProcessingNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "AdditionalDataProcessingConsent"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            8.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    6 -> "ProcessingNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "AdditionalDataProcessingConsent"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            9.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    6 -> "ProcessingNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "AdditionalDataProcessingConsent"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            10.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    6 -> "ProcessingNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "AdditionalDataProcessingConsent"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            11.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    6 -> "ProcessingNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "AdditionalDataProcessingConsent"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            12.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    6 -> "ProcessingNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    12 -> "AdditionalDataProcessingConsent"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            // Like the index 1 table with ordinal 4 added, but the label here is
            // SensitiveDataProcessingOptOutNotice, not the SensitiveDataOptOutNotice used for
            // index 5.
            13.toByte() -> {
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    0 -> "SharingNotice"
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    4 -> "SensitiveDataProcessingOptOutNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
            else -> {
                // Reached for index 14 and for any byte outside 0 to 13, so a negative stateIndex
                // also gets this table.
                return if (optId == 0) {
                    throw NullPointerException()
                } else when (ConsentCodeMapper.ordinal(optId)) {
                    0 -> "SharingNotice"
                    1 -> "SaleOptOutNotice"
                    3 -> "TargetedAdvertisingOptOutNotice"
                    7 -> "SaleOptOut"
                    9 -> "TargetedAdvertisingOptOut"
                    10 -> "SensitiveDataProcessing"
                    11 -> "KnownChildSensitiveDataConsents"
                    13 -> "MspaCoveredTransaction"
                    14 -> "MspaOptOutOptionMode"
                    15 -> "MspaServiceProviderMode"
                    else -> ""
                }
            }
        }
    }

    /**
     * Forwards to super.o only when stateIndex is 5, 13, or a value outside 0 to 14; every other
     * index drops the call. For instance, index 5 passes all thirteen inequality checks and
     * reaches the superclass, while index 14 is stopped by the last check.
     */
    override fun o(value: Boolean) {
        if (stateIndex != 0.toByte() &&
            stateIndex != 1.toByte() &&
            stateIndex != 2.toByte() &&
            stateIndex != 3.toByte() &&
            stateIndex != 4.toByte() &&
            stateIndex != 6.toByte() &&
            stateIndex != 7.toByte() &&
            stateIndex != 8.toByte() &&
            stateIndex != 9.toByte() &&
            stateIndex != 10.toByte() &&
            stateIndex != 11.toByte() &&
            stateIndex != 12.toByte() &&
            stateIndex != 14.toByte()
        ) {
            super.o(value)
        }
    }

    /**
     * Only index 0 swallows this call. Every other value, including 14 and out-of-range bytes,
     * reaches super.q.
     */
    override fun q(value: Boolean) {
        if (stateIndex != 0.toByte()) {
            super.q(value)
        }
    }

    private fun setUnusedFlagP(value: Boolean) = Unit

    private fun setUnusedFlagQ(value: Boolean) = Unit

    private fun setUnusedFlagR(value: Boolean) = Unit

    private fun setUnusedFlagS(value: Boolean) = Unit

    private fun setUnusedFlagT(value: Boolean) = Unit

    private fun setUnusedFlagU(value: Boolean) = Unit

    private fun setUnusedFlagV(value: Boolean) = Unit

    private fun setUnusedFlagW(value: Boolean) = Unit

    private fun setUnusedFlagX(value: Boolean) = Unit

    private fun setUnusedFlagY(value: Boolean) = Unit

    private fun setUnusedFlagZ(value: Boolean) = Unit

    private fun setUnusedFlagLowerA(value: Boolean) = Unit

    private fun setUnusedFlagLowerB(value: Boolean) = Unit

    private fun setUnusedFlagLowerC(value: Boolean) = Unit

    private fun setUnusedFlagLowerD(value: Boolean) = Unit

    private fun setUnusedFlagLowerE(value: Boolean) = Unit

    private fun setUnusedFlagLowerF(value: Boolean) = Unit

    private fun setUnusedFlagLowerG(value: Boolean) = Unit

    private fun setUnusedFlagLowerH(value: Boolean) = Unit

    private fun setUnusedFlagLowerI(value: Boolean) = Unit

    private fun setUnusedFlagLowerJ(value: Boolean) = Unit

    private fun setUnusedFlagLowerK(value: Boolean) = Unit

    private fun setUnusedFlagLowerL(value: Boolean) = Unit

    private fun setUnusedFlagLowerM(value: Boolean) = Unit

    private fun setUnusedFlagLowerN(value: Boolean) = Unit

    private fun setUnusedFlagLowerO(value: Boolean) = Unit

    private fun setUnusedFlagLowerP(value: Boolean) = Unit

    private fun setUnusedFlagLowerQ(value: Boolean) = Unit

    private fun setUnusedFlagLowerR(value: Boolean) = Unit

    private fun setUnusedFlagLowerS(value: Boolean) = Unit

    private fun setUnusedFlagLowerT(value: Boolean) = Unit

    private fun setUnusedFlagLowerU(value: Boolean) = Unit

    private fun setUnusedFlagLowerV(value: Boolean) = Unit

    private fun setUnusedFlagLowerW(value: Boolean) = Unit

    private fun setUnusedFlagLowerX(value: Boolean) = Unit

    private fun setUnusedFlagLowerY(value: Boolean) = Unit

    private fun setUnusedFlagLowerZ(value: Boolean) = Unit

    /**
     * Passes through only for index 0 or a byte outside 1 to 14, such as -1 or 15. Indices 1
     * through 14 all discard the value without reaching super.l.
     */
    override fun l(value: Boolean) {
        if (stateIndex != 1.toByte() &&
            stateIndex != 2.toByte() &&
            stateIndex != 3.toByte() &&
            stateIndex != 4.toByte() &&
            stateIndex != 5.toByte() &&
            stateIndex != 6.toByte() &&
            stateIndex != 7.toByte() &&
            stateIndex != 8.toByte() &&
            stateIndex != 9.toByte() &&
            stateIndex != 10.toByte() &&
            stateIndex != 11.toByte() &&
            stateIndex != 12.toByte() &&
            stateIndex != 13.toByte() &&
            stateIndex != 14.toByte()
        ) {
            super.l(value)
        }
    }

    private fun setUnusedFlagA0(value: Boolean) = Unit
   
    private fun setUnusedFlagB0(value: Boolean) = Unit
   
    private fun setUnusedFlagC0(value: Boolean) = Unit
   
    private fun setUnusedFlagD0(value: Boolean) = Unit
   
    private fun setUnusedFlagE0(value: Boolean) = Unit
   
    private fun setUnusedFlagF0(value: Boolean) = Unit

    /**
     * Same index filter as l: only index 0 or a value outside 1 to 14 reaches super.s. The Boolean
     * named optId is handed on unchanged.
     */
    override fun s(optId: Boolean) {
        if (stateIndex != 1.toByte() &&
            stateIndex != 2.toByte() &&
            stateIndex != 3.toByte() &&
            stateIndex != 4.toByte() &&
            stateIndex != 5.toByte() &&
            stateIndex != 6.toByte() &&
            stateIndex != 7.toByte() &&
            stateIndex != 8.toByte() &&
            stateIndex != 9.toByte() &&
            stateIndex != 10.toByte() &&
            stateIndex != 11.toByte() &&
            stateIndex != 12.toByte() &&
            stateIndex != 13.toByte() &&
            stateIndex != 14.toByte()
        ) {
            super.s(optId)
        }
    }

    /**
     * Same rule as q: only index 0 keeps the call from reaching super.v.
     */
    override fun v(value: Boolean) {
        if (stateIndex != 0.toByte()) {
            super.v(value)
        }
    }

    /**
     * Indices 3, 4 and 6 through 12 store the consent locally, using the same three steps copied
     * into three branches. Indices 0, 1, 2, 5, 13, 14 and any other byte go to super.j. The local
     * path needs e_2 to be a USRegulationData, otherwise the cast throws ClassCastException.
     */
    override fun j(consent: Boolean?, index: Int) {
        // trueValue is 1 and the other value written is the literal 2, so the stored encoding is 1
        // for true and 2 for anything else.
        val trueValue = 1
        when (stateIndex) {
            3.toByte() -> {
                // An index of 0 throws before the cast or any write, so nothing is stored for it.
                if (index == 0) throw NullPointerException()

                // consent is nullable and is compared with == true, so null counts as false. true
                // gives 1, while false or null gives 2.
                val intValue = if (consent == true) trueValue else 2
                (e_2 as USRegulationData).setAdditionalProcessingDataConsent(
                    if (consent == true) trueValue else 2
                )
                // h gets the same encoded value only after the setter on e_2 has run, so a failed
                // cast leaves h uncalled.
                h(index, intValue)
            }
            else -> {
                // Index 4 takes the else part of this if, while 6 through 12 take the inner when;
                // both run the same steps as the index 3 branch.
                if (stateIndex != 4.toByte()) {
                    when (stateIndex) {
                        6.toByte(),
                        7.toByte(),
                        8.toByte(),
                        9.toByte(),
                        10.toByte(),
                        11.toByte(),
                        12.toByte() -> {
                            if (index == 0) throw NullPointerException()

                            val intValue = if (consent == true) trueValue else 2
                            (e_2 as USRegulationData).setAdditionalProcessingDataConsent(
                                if (consent == true) trueValue else 2
                            )
                            h(index, intValue)
                        }
                        else -> {
                            // Reached for 0, 1, 2, 5, 13, 14 and any other byte, since 3 and 4
                            // were already caught above.
                            super.j(consent, index)
                        }
                    }
                } else {
                    if (index == 0) throw NullPointerException()

                    val intValue = if (consent == true) trueValue else 2
                    (e_2 as USRegulationData).setAdditionalProcessingDataConsent(
                        if (consent == true) trueValue else 2
                    )
                    h(index, intValue)
                }
            }
        }
    }

    /**
     * Here the Int named consent is the index given to h, and the Boolean named optId is the
     * choice, encoded as 1 for true and 2 for false. Indices 1, 5, 7, 11, 12, 13 and 14 store a
     * single value, and indices 3 and 9 store a five-element list. Indices 0, 2, 4, 6, 8, 10 and
     * out-of-range bytes defer to super.i.
     */
    override fun i(consent: Int, optId: Boolean) {
        val trueValue = 1
        val falseValue = 2
        when(stateIndex) {
            1.toByte(),
            5.toByte(),
            7.toByte(),
            11.toByte(),
            12.toByte(),
            13.toByte(),
            14.toByte() -> {
                // A consent index of 0 throws NullPointerException before anything is written.
                if (consent == 0) throw NullPointerException()

                val intValue = if (optId == true) trueValue else falseValue
                // Unlike in j, h runs before the setter on e_2, so if the cast fails h has already
                // received the value. The setter gets the value passed through e.k0 rather than
                // the raw Int.
                h(consent, intValue)
                (e_2 as USRegulationData).setKnownChildSensitiveDataConsents(
                    e.k0(intValue)
                )
            }
            // For example, optId true builds [1, 1, 1, 1, 1] and false builds [2, 2, 2, 2, 2]. The
            // single list object built here goes to both h and the setter.
            3.toByte(), 9.toByte() -> {
                if (consent == 0) throw NullPointerException()

                // These states store one value per child consent category
                val list = if (optId == true) listOf(trueValue, trueValue, trueValue, trueValue, trueValue)
                else listOf(falseValue, falseValue, falseValue, falseValue, falseValue)
                // h runs first here too, with the list instead of a single Int, and the setter
                // receives the list directly without going through e.k0.
                h(consent, list)
                (e_2 as USRegulationData).setKnownChildSensitiveDataConsents(
                    list
                )
            }
            else -> super.i(consent, optId)
        }
    }

}
