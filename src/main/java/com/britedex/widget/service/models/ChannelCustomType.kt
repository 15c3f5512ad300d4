/*
 * Labels each channel kind the widget handles with the ChannelDataType of its samples. Every label
 * except NULL and HRChannel carries DOUBLE samples, and HRChannel carries INT.
 */
package com.britedex.widget.service.models

enum class ChannelCustomType(val dataType: ChannelDataType) {
    /**
     * This entry pairs with ChannelDataType.NULL, so it declares no sample type.
     */
    NULL(ChannelDataType.NULL),
    EegChannel(ChannelDataType.DOUBLE),
    RPeakChannel(ChannelDataType.DOUBLE),
    EegChannelArtifact(ChannelDataType.DOUBLE),
    EegIndexChannelAlpha(ChannelDataType.DOUBLE),
    EegIndexChannelAlphaArtifact(ChannelDataType.DOUBLE),
    EegIndexChannelBeta(ChannelDataType.DOUBLE),
    EegIndexChannelBetaArtifact(ChannelDataType.DOUBLE),
    EegIndexChannelDelta(ChannelDataType.DOUBLE),
    EegIndexChannelDeltaArtifact(ChannelDataType.DOUBLE),
    EegIndexChannelTheta(ChannelDataType.DOUBLE),
    EegIndexChannelThetaArtifact(ChannelDataType.DOUBLE),
    EcgChannel(ChannelDataType.DOUBLE),
    HRChannel(ChannelDataType.INT),
    EcgSIChannel(ChannelDataType.DOUBLE),
    EmgChannel(ChannelDataType.DOUBLE)
}
