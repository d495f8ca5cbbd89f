package shapes
{
	import util.Palette;

	public class Circle extends Shape
	{
		public var radius:Number;

		public function Circle(palette:Palette, radius:Number)
		{
			super(palette);
			this.radius = radius;
		}

		override public function area():Number
		{
			return Math.PI * radius * radius;
		}
	}
}
