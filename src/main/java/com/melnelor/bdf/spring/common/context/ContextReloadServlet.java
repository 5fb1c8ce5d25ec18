/*
 * Handles GET requests to /sys/reloadContext by having the running Spring context reload the XML
 * config files whose modification time changed, then writing a success result.
 */
package com.melnelor.bdf.spring.common.context;

import com.melnelor.bdf.base.common.result.Result;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.ContextLoader;

@WebServlet("/sys/reloadContext")
public class ContextReloadServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The cast requires the web application to run ExtendedXmlWebApplicationContext; any other
		// context type throws ClassCastException here.
		ExtendedXmlWebApplicationContext cc = (ExtendedXmlWebApplicationContext) ContextLoader.getCurrentWebApplicationContext();
		cc.reloadModifies();
		try (ServletOutputStream out = resp.getOutputStream();) {
			out.print(Result.success());
			out.flush();
		}
	}
}
