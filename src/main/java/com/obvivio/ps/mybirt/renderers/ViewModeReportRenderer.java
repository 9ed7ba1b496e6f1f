/*
 * Report renderer for view mode whose render and afterClose overrides are both empty, adding no
 * work to the ReportRenderer base.
 */
package com.obvivio.ps.mybirt.renderers;

import com.obvivio.ps.mybirt.util.RuntimeInfo;

public class ViewModeReportRenderer extends ReportRenderer {
    public ViewModeReportRenderer(final RuntimeInfo runtimeinfo) {
        super(runtimeinfo);
    }

    @Override
    public void render() {
    }

    @Override
    public void afterClose() {
    }
}
