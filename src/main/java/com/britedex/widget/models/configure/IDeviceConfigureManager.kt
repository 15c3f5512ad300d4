/*
 * Fixes the generic manager contract to DevConfigure records, Long ids and DeviceConfigureSearch
 * criteria.
 */
package com.britedex.widget.models.configure

import com.britedex.widget.models.IManager

interface IDeviceConfigureManager : IManager<Long, DevConfigure, DeviceConfigureSearch>
