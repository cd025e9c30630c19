package com.my.youngamSesinCall.model

// A scrubber; the spinner shows it by its name.
data class Sesin(val id: Int, val name: String) {
    /**
     * Equality still compares id and name; only the visible label comes from name.
     */
    override fun toString() = name
}

// sesinManName is "대기중" while no scrubber is assigned.
data class Ticket(val sid: Int, val lockerNumber: String, val waitNo: Int, val sesinManName: String)

// The ticket server's answer: data is what the request asked for (a List of Sesin or Ticket).
data class ApiResponse(val status: Boolean, val message: String, val data: Any?)
