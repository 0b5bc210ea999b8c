package mpi.annex.view;

import javax.servlet.http.HttpServlet;

public class MediaChooser extends HttpServlet {
}
