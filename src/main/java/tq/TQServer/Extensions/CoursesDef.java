/*
 * Holds one product's names and folder plus per-course values kept in arrays, with NumCourses
 * starting at 0; it has no behaviour, and nothing in it ties the array lengths to NumCourses.
 */
package tq.TQServer.Extensions;

public class CoursesDef
{
    public String      ShortProduct;
    public String      LongProduct;
    public String      ProductFolder;
    
    public int         NumCourses = 0;
    public String[]    ShortCourse;
    public String[]    LongCourse;
    public String[]    CourseFolder;
    public String[]    Unit;
    public String[]    ProductCourseTitle;
    public boolean[]   IsDefault;
    public String[]    Order;
    public String[]    Type;
    public String[]    Audience;
    public boolean[]   KeyResults;
}
