package util
{
	import shapes.Circle;

	public class Canvas
	{
		private var items:Array = [];
		private var palette:Palette = new Palette("warm", [0xff0000, 0xff8800]);

		public function addCircle(radius:Number):Circle
		{
			var circle:Circle = new Circle(palette, radius);
			items.push(circle);
			return circle;
		}

		public function center(circle:Circle):void
		{
			circle.moveTo(Sha
		}
	}
}
