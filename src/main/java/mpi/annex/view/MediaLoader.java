package mpi.annex.view;

import javax.servlet.http.HttpServlet;

public class MediaLoader extends HttpServlet {
}
