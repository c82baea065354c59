/*
 * Overall room verdict; combining layers keeps the worst, ranked CLEAR, CAUTION, UNSAFE.
 */
package co.bravinor.saferoom.rf

enum class SafeRoomVerdict { CLEAR, CAUTION, UNSAFE }
