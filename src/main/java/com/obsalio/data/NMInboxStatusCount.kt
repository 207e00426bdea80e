package com.obsalio.data

/**
 * Holds the message counts per [NMInboxStatus].
 */
public class NMInboxStatusCount(
    private var countsByStatus: HashMap<String, Int>
) {
    /**
     * Gets the count for the target [nmInboxStatus]; for [NMInboxStatus.STATUS_ALL] the sum of all counts.
     * @return The message count for the target status or `null` if no count is stored for it.
     */
    public fun getCountForStatus(nmInboxStatus: NMInboxStatus): Int? {
        // STATUS_ALL sums every stored count, giving 0 rather than null for an empty map.
        return if (nmInboxStatus == NMInboxStatus.STATUS_ALL) {
            countsByStatus.values.sum()
        } else {
            // Keys are status codes written as strings.
            countsByStatus[nmInboxStatus.code.toString()]
        }
    }
}
